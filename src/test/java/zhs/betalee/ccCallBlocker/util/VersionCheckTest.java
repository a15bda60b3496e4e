/*
 * Checks the version query that opening BlockedPhoneListView triggers, by seeding UrlVerModel.json
 * with two records and waiting until the "ver" preferences hold both url versions. A cloud
 * versionName newer than the manifest's is expected to store the parse and js settings and post a
 * "发现新版本" notification; an older one posts none.
 */
package zhs.betalee.ccCallBlocker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import zhs.betalee.ccCallBlocker.ui.phone.BlockedPhoneListView;

/** AppVersionQuery and UrlVersionSync as the list screen runs them, against the local Bmob store. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void newerCloudVersionStoresSettingsAndNotifies() throws Exception {
        // The record with urlver 5 fills parse and js, and the one with urlver 7 fills zhi_parse.
        SharedPreferences ver = open("9.9.9.9");
        assertEquals("p5", ver.getString("parse", null));
        assertEquals("js5", ver.getString("js", null));
        assertEquals("p7", ver.getString("zhi_parse", null));
        assertTrue(titles().contains("发现新版本:9.9.9.9"));
    }

    @Test
    public void olderCloudVersionDoesNotNotify() throws Exception {
        open("0.0.0.1");
        assertTrue(titles().stream().noneMatch(t -> t.startsWith("发现新版本")));
    }

    /** Seeds both UrlVerModels (the manifest says 1.0.0.0), opens the list and waits for both answers. */
    private SharedPreferences open(String versionName) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File store = new File(app.getFilesDir(), "bmob");
        // The folder is created first so the write below can succeed.
        store.mkdirs();
        Files.write(new File(store, "UrlVerModel.json").toPath(), ("[{\"objectId\":\"017f36a8f3\",\"urlver\":\"5\",\"parse\":\"p5\",\"js\":\"js5\",\"versionName\":\""
                + versionName + "\"},{\"objectId\":\"8BwY1116\",\"urlver\":\"7\",\"parse\":\"p7\"}]").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(BlockedPhoneListView.class).setup();
        SharedPreferences ver = app.getSharedPreferences("ver", 0);
        // The defaults 1 and 3 differ from the seeded 5 and 7, so the loop ends early only after
        // both are stored. It runs at most 500 rounds of a 100 ms idle plus a 20 ms sleep.
        for (int i = 0; i < 500 && (ver.getInt("urlver", 1) != 5 || ver.getInt("zhi_urlver", 3) != 7); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(5, ver.getInt("urlver", 1));
        assertEquals(7, ver.getInt("zhi_urlver", 3));
        return ver;
    }

    private static List<String> titles() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }
}
