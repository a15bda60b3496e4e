package zhs.betalee.ccCallBlocker.ui.setting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.ui.Screens;

@RunWith(RobolectricTestRunner.class)
public class SendToWeixinTest extends Screens {

    @Test
    public void storesKeyAndFlagThenSendsATestAndToastsTheAnswer() throws Exception {
        String[] request = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            request[0] = ex.getRequestURI().getPath();
            request[1] = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            byte[] answer = "{\"errno\":0}".getBytes(UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        System.setProperty("serverchan.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            SendToWeixin a = Robolectric.buildActivity(SendToWeixin.class, new Intent(app(), SendToWeixin.class)).setup().get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
            EditText key = a.findViewById(R.id.a);
            key.setText("0123456789abcdef0123456789abcde");
            a.findViewById(R.id.w).performClick();
            assertEquals("SCKEY不正确", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.contains("sckey"));
            a.findViewById(R.id.x).performClick();
            assertTrue(prefs.getBoolean("checkbox_sendallincomingcall", false));

            key.setText("0123456789abcdef0123456789abcdef");
            assertEquals("0123456789abcdef0123456789abcdef", prefs.getString("sckey", ""));
            a.findViewById(R.id.w).performClick();
            for (int i = 0; i < 200 && !"{\"errno\":0}".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("{\"errno\":0}", ShadowToast.getTextOfLatestToast());
            assertTrue(request[0], request[0].endsWith(".send"));
            assertTrue(request[1], request[1].contains("text=") && request[1].contains("desp="));
        } finally {
            System.clearProperty("serverchan.url");
            server.stop(0);
        }
    }
}
