package zhs.betalee.ccCallBlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the system boot and the app's own "cccallblocker.intent.action.BOOT_COMPLETED" (sent
 * by JobSchedulerService and BlockedPhoneListView), and starts the blocker service when blocking
 * is enabled.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enablephoneblocker", false)) {
            context.startService(new Intent(context, CCBlockerService.class));
        }
    }
}
