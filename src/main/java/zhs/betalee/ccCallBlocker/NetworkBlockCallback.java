/*
 * Handles the answer of the remote lookup started at ringing. On a hit it runs the same end-call
 * sequence as CallBlockRunnable but with a rule text built from the returned label and location,
 * stores that text as the service's blocked rule, and starts the upload and call-log deletion
 * services. A miss does nothing, so the call keeps ringing unless the local check ended it.
 */
package zhs.betalee.ccCallBlocker;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.internal.telephony.ITelephony;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.event.BlockedCallEvent;
import zhs.betalee.ccCallBlocker.event.CallEndEvent;
import zhs.betalee.ccCallBlocker.event.ContextEvent;
import zhs.betalee.ccCallBlocker.service.DelCallLogNumber;
import zhs.betalee.ccCallBlocker.service.UploadNetRules;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;
import zhs.betalee.ccCallBlocker.util.StringDecoder;

final class NetworkBlockCallback implements RemoteConfigFetcher.CheckCallback {
    final IncomingCallListener listener;
    final String number;

    NetworkBlockCallback(IncomingCallListener listener, String number) {
        this.listener = listener;
        this.number = number;
    }

    @Override
    public final void onResult(boolean success, String label, String location) {
        // With success false, label and location are ignored entirely.
        if (success) {
            EventBus.getDefault().post(new CallEndEvent());
            // Same silent-period setting as the local check, in seconds; 0 ends the call at once.
            final int silenttime = PreferenceManager.getDefaultSharedPreferences(listener.context).getInt("silenttime_network", 0);
            try {
                if (silenttime > 0) {
                    // The text is label in brackets, then location, then the decoded suffix. For
                    // example, label "x" and location "y" give "[x]y" plus the suffix.
                    EventBus.getDefault().post(new BlockedCallEvent(number, "[" + label + "]" + location + new String(StringDecoder.decode("5qCH6K6w")), silenttime));
                    SystemClock.sleep(silenttime * 1000);
                }
                final ITelephony telephonyService = CCBlockerService.getTelephony(listener.context);
                if (telephonyService != null) {
                    CCBlockerService.endCall(telephonyService);
                } else {
                    // no ITelephony available: end the call through the phone service command
                    Process process = Runtime.getRuntime().exec("service call phone 5 \n");
                    // Waiting for the shell command means the multi-SIM end in finally runs only
                    // after it has finished; destroy then releases the process.
                    process.waitFor();
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the first end call succeeded or threw; its result is not used here.
                CCBlockerService.endCallMSim(listener.context);
                EventBus.getDefault().post(new ContextEvent(listener.context));
            }
            // Rebuilds the same text given to the BlockedCallEvent and stores it, so
            // getBlockedRule on the next line returns it.
            CCBlockerService.setBlockedRule("[" + label + "]" + location + new String(StringDecoder.decode("5qCH6K6w")));
            // Unlike CallBlockRunnable, the upload starts regardless of Wi-Fi and of whether
            // ending the call succeeded.
            listener.context.startService(new Intent(listener.context, UploadNetRules.class).putExtra("incoming_number",number).putExtra("blockedrule", CCBlockerService.getBlockedRule()));
            final Intent deleteCallLog = new Intent(listener.context, DelCallLogNumber.class);
            deleteCallLog.putExtra("incoming_number", number);
            listener.context.startService(deleteCallLog);
        }
    }
}
