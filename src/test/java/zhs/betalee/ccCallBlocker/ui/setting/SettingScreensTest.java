/*
 * Exercises Settings, the rule export and import in AdvancedSettings, and SendToWeixin under
 * Robolectric. The Settings test covers preference summaries, stored times, starting and stopping
 * the service, hiding the launcher icon, the screen each preference opens, and
 * NetworkBlockCallback's result. advanced() seeds two rules and opens the backup screen with
 * AsyncTask work run on the calling thread, and importResult replays a picker result into it. The
 * weixin test serves requests from a local HttpServer and points the serverchan.url system
 * property at it, so the test send reaches it.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.preference.*;
import android.telephony.TelephonyManager;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.service.DownOfflineRules;
import zhs.betalee.ccCallBlocker.ui.Screens;
import zhs.betalee.ccCallBlocker.ui.phone.*;
import zhs.betalee.ccCallBlocker.util.filesutils.FileSelection;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends Screens {
    /**
     * These are the default preferences that Settings writes, read back directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    private static String summaries(Settings s, String... keys) {
        String all = "";
        // Each summary is followed by "|", for example "00:00|07:00|x|".
        for (String key : keys) all += s.findPreference(key).getSummary() + "|";
        return all;
    }

    private static void pickTime(Settings s, String key, int hour, int minute) {
        click(s, key);
        // The latest dialog after clicking a time preference is expected to be a TimePickerDialog;
        // otherwise the cast fails.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static String rules() {
        String all = "";
        // Each rule is rendered as its text, then its type, then a space, for example
        // "1380013800010 广东14 ".
        for (RuleModel r : orm().query(RuleModel.class)) all += r.getRule() + r.getType() + " ";
        return all;
    }

    /** Opens the rule backup screen from Settings over two rules, its tasks run in place. */
    private static AdvancedSettings advanced() {
        // Running executor work in the caller means export and import finish before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        orm().save(new RuleModel("13800138000", 10));
        orm().save(new RuleModel("广东", 14));
        click(open(Settings.class), "AdvancedSettings");
        return open(AdvancedSettings.class, started());
    }

    private static Intent importResult(AdvancedSettings a, int code, Intent data) {
        click(a, "ex_import_btn_import");
        Intent pick = started();
        // The result is delivered as if the picker had returned it, and idle() then runs any work
        // that was posted.
        shadowOf(a).receiveResult(pick, code, data);
        idle();
        return pick;
    }

    @Test
    public void settingsSummariesWindowServiceIconScreensAndForwarding() {
        Settings s = open(Settings.class);
        String[] keys = {"starttime", "endtime", "blockphoneclass"};
        // The defaults are 00:00 and 07:00 before any pick.
        assertEquals("00:00|07:00|" + s.getString(R.string.e) + "|", summaries(s, keys));
        pickTime(s, "starttime", 22, 5);
        pickTime(s, "endtime", 6, 30);
        // The SIM operator is set before the blocking class changes, because that change is
        // expected to start a dial intent.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimOperator("46000");
        ((ListPreference) s.findPreference("blockphoneclass")).setValue("1");
        assertEquals("22:05|06:30|" + s.getString(R.string.f) + "|", summaries(s, keys));
        // Only the sum is compared: 22 + 5 + 6 + 30 = 63 across the four stored ints.
        assertEquals(22 + 5 + 6 + 30, prefs.getInt("startTimeHour", 0) + prefs.getInt("startTimeMin", 0)
                + prefs.getInt("endTimeHour", 0) + prefs.getInt("endTimeMin", 0));
        assertEquals("tel:**67*13810538911%23", started().getDataString());

        // The first click is expected to start CCBlockerService and the second to stop it.
        click(s, "enablephoneblocker");
        assertEquals(CCBlockerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        click(s, "enablephoneblocker");
        assertEquals(CCBlockerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        ComponentName launcher = new ComponentName(app(), LauncherBlockedPhoneListView.class);
        click(s, "hide_icon");
        // Hiding the icon is expected to disable the launcher activity component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(launcher));

        String[] opens = {"sendsmstoemail", "AdvancedSettings", "callrules", "iapp_purchase"};
        Class<?>[] screens = {SendToWeixin.class, AdvancedSettings.class, PhoneRulesListView.class, PurchaseActivity.class};
        // Each preference in opens must start the screen at the same index in screens.
        for (int i = 0; i < opens.length; i++) {
            click(s, opens[i]);
            assertEquals(screens[i].getName(), startedClass());
        }
        // The networkblock probe's answer: a reachable network starts the download at once.
        new NetworkBlockCallback(s).onResult(false, null, null);
        assertNull(shadowOf(app()).getNextStartedService());
        new NetworkBlockCallback(s).onResult(true, null, null);
        Intent down = shadowOf(app()).getNextStartedService();
        assertEquals(DownOfflineRules.class.getName(), down.getComponent().getClassName());
        assertTrue(down.getBooleanExtra("manual", false));
    }

    @Test
    public void exportWritesEveryRuleAndImportFromThePickerReplacesThem() throws Exception {
        AdvancedSettings a = advanced();
        click(a, "ex_import_btn_export");
        // The path is read from the export dialog's EditText before confirming, so the test knows
        // which file was written.
        File out = new File(((EditText) shadowOf(dialog()).getView()).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String json = new String(Files.readAllBytes(out.toPath()), UTF_8);
        assertTrue(json, json.contains("13800138000") && json.contains("广东"));

        orm().deleteAll(RuleModel.class);
        // A different rule is stored first, so the result shows that importing replaced it with
        // the two exported rules.
        orm().save(new RuleModel("999", 12));
        click(a, "ex_import_btn_import");
        Intent pick = started();
        FileSelection picker = open(FileSelection.class, pick);
        ListView files = picker.getListView();
        int row = 0;
        while (!files.getAdapter().getItem(row).equals(out.getName())) row++;
        shadowOf(files).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's OK result and intent are handed back to the screen that started it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("导入完成", toast());
        assertEquals("1380013800010 广东14 ", rules());
    }

    @Test
    public void importKeepsRulesWhenPickIsCancelledOrTheFileIsBadOrEmpty() throws Exception {
        AdvancedSettings a = advanced();
        Intent pick = importResult(a, Activity.RESULT_CANCELED, null);
        assertEquals("1380013800010 广东14 ", rules());
        // The picker intent's START_PATH gives the folder where the bad file is written.
        File bad = new File(pick.getStringExtra("START_PATH"), "bad.json");
        // Both invalid JSON and an empty file must fail with a toast and leave the two rules
        // untouched.
        for (String text : new String[]{"not json", ""}) {
            Files.write(bad.toPath(), text.getBytes(UTF_8));
            importResult(a, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", bad.getPath()));
            assertEquals("导入失败", toast());
            assertEquals("1380013800010 广东14 ", rules());
        }
    }

    @Test
    public void weixinStoresKeyAndFlagThenSendsATestAndToastsTheAnswer() throws Exception {
        // A one-element array lets the handler lambda record the last request's path and body.
        String[] body = {""};
        // Port 0 asks for a free port, which is read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            body[0] = ex.getRequestURI() + "?" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
            // The declared length of 2 matches the "ok" body.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes(UTF_8));
            ex.close();
        });
        server.start();
        System.setProperty("serverchan.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            SendToWeixin a = open(SendToWeixin.class);
            EditText key = a.findViewById(R.id.a);
            key.setText("0123456789abcdef0123456789abcde");
            // The key is 31 characters, and the send is rejected with a toast; the 32-character
            // key set later is accepted.
            a.findViewById(R.id.w).performClick();
            assertEquals("SCKEY不正确", toast());
            a.findViewById(R.id.x).performClick();
            assertTrue(prefs.getBoolean("checkbox_sendallincomingcall", false));
            key.setText("0123456789abcdef0123456789abcdef");
            // setText alone is expected to store sckey.
            assertEquals("0123456789abcdef0123456789abcdef", prefs.getString("sckey", ""));
            for (String k : new String[]{"0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210"}) {
                key.setText(k); // a changed key is the one posted to
                body[0] = "";
                // The reset means the wait below sees only the toast from this send.
                ShadowToast.reset();
                a.findViewById(R.id.w).performClick();
                // The loop polls up to 200 times with 50 ms sleeps, about 10 seconds, idling so
                // that a reply toast posted to the main looper runs.
                for (int i = 0; i < 200 && !"ok".equals(toast()); i++) {
                    Thread.sleep(50);
                    idle();
                }
                assertEquals("ok", toast());
                // The request path must be "/" plus the current key plus ".send", with a text=
                // field in the body.
                assertTrue(body[0], body[0].matches("/" + k + "\\.send\\?.*text=.*"));
            }
        } finally {
            // The property is cleared and the server stopped even if an assertion fails.
            System.clearProperty("serverchan.url");
            server.stop(0);
        }
    }
}
