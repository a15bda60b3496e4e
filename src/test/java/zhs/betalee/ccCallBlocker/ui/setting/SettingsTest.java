package zhs.betalee.ccCallBlocker.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.service.DownOfflineRules;
import zhs.betalee.ccCallBlocker.ui.Screens;
import zhs.betalee.ccCallBlocker.ui.phone.LauncherBlockedPhoneListView;
import zhs.betalee.ccCallBlocker.ui.phone.PhoneRulesListView;
import zhs.betalee.ccCallBlocker.ui.phone.PurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {

    private static String summary(Settings s, String key) {
        return s.findPreference(key).getSummary().toString();
    }

    private static void pickTime(Settings s, String key, int hour, int minute) {
        click(s, key);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void summariesTimeWindowServiceIconScreensAndForwarding() {
        Settings s = Robolectric.buildActivity(Settings.class, new Intent(app(), Settings.class)).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("00:00", summary(s, "starttime"));
        assertEquals("07:00", summary(s, "endtime"));
        assertEquals(s.getString(R.string.e), summary(s, "blockphoneclass"));
        assertTrue(summary(s, "app_ver").startsWith("v1.0.0.0\n"));

        pickTime(s, "starttime", 22, 5);
        pickTime(s, "endtime", 6, 30);
        assertEquals(22, prefs.getInt("startTimeHour", -1));
        assertEquals(5, prefs.getInt("startTimeMin", -1));
        assertEquals(6, prefs.getInt("endTimeHour", -1));
        assertEquals(30, prefs.getInt("endTimeMin", -1));
        assertEquals("22:05", summary(s, "starttime"));
        assertEquals("06:30", summary(s, "endtime"));

        shadowOf(app()).clearStartedServices();
        click(s, "enablephoneblocker");
        assertEquals(CCBlockerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        click(s, "enablephoneblocker");
        assertEquals(CCBlockerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        ComponentName launcher = new ComponentName(app(), LauncherBlockedPhoneListView.class);
        click(s, "hide_icon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(launcher));
        click(s, "hide_icon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app().getPackageManager().getComponentEnabledSetting(launcher));

        Class<?>[] opens = {SendToWeixin.class, AdvancedSettings.class, PhoneRulesListView.class, PurchaseActivity.class};
        String[] keys = {"sendsmstoemail", "AdvancedSettings", "callrules", "iapp_purchase"};
        while (started() != null) ;
        for (int i = 0; i < keys.length; i++) {
            click(s, keys[i]);
            assertEquals(opens[i].getName(), started().getComponent().getClassName());
        }

        // Blocking class 1 dials the operator's forwarding code to the "number unused" line.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimOperator("46000");
        ((ListPreference) s.findPreference("blockphoneclass")).setValue("1");
        Intent dial = started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:**67*13810538911%23", dial.getDataString());
        assertEquals(s.getString(R.string.f), summary(s, "blockphoneclass"));

        // The networkblock probe's answer: only a reachable network starts the download at once.
        new NetworkBlockCallback(s).onResult(false, null, null);
        assertNull(shadowOf(app()).getNextStartedService());
        new NetworkBlockCallback(s).onResult(true, null, null);
        Intent down = shadowOf(app()).getNextStartedService();
        assertEquals(DownOfflineRules.class.getName(), down.getComponent().getClassName());
        assertTrue(down.getBooleanExtra("manual", false));
    }
}
