/*
 * Runs on the service executor for a ringing number that already passed the contact and allow-rule
 * checks, and ends the call when the locally stored network rules match it. On a match it posts
 * CallEndEvent, optionally posts a BlockedCallEvent and waits the silent period, ends the call
 * through ITelephony or a shell command and then through the multi-SIM path, and posts a
 * ContextEvent. It then starts the rule upload and call-log deletion services.
 */
package zhs.betalee.ccCallBlocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.internal.telephony.ITelephony;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.event.BlockedCallEvent;
import zhs.betalee.ccCallBlocker.event.CallEndEvent;
import zhs.betalee.ccCallBlocker.event.ContextEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.NetworkUtils;
import zhs.betalee.ccCallBlocker.service.DelCallLogNumber;
import zhs.betalee.ccCallBlocker.service.UploadNetRules;
import zhs.betalee.ccCallBlocker.util.CallFilter;

final class CallBlockRunnable implements Runnable {
    final IncomingCallListener listener;
    final String number;

    CallBlockRunnable(IncomingCallListener listener, String number) {
        this.listener = listener;
        this.number = number;
    }

    @Override
    public final void run() {
        // Nothing happens unless the number matches a rule in the local database; a miss leaves
        // the call ringing.
        if (CallFilter.isNetRuleBlocked(number, LiteOrmProvider.getLiteOrm(listener.context))) {
            EventBus.getDefault().post(new CallEndEvent());
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(listener.context);
            // Seconds to let the call ring before ending it; the default 0 skips both the
            // BlockedCallEvent and the wait.
            final int silenttime = sp.getInt("silenttime_network", 0);
            boolean callResult = false;
            boolean callResultMSim = false;
            try {
                if (silenttime > 0) {
                    EventBus.getDefault().post(new BlockedCallEvent(number, CCBlockerService.getBlockedRule(), silenttime));
                    // Blocks this executor thread, not the listener callback; for example a value
                    // of 3 sleeps 3000 ms.
                    SystemClock.sleep(silenttime * 1000);
                }
                final ITelephony telephonyService = CCBlockerService.getTelephony(listener.context);
                if (telephonyService != null) {
                    callResult = CCBlockerService.endCall(telephonyService);
                } else {
                    // no ITelephony available: end the call through the phone service command
                    Runtime.getRuntime().exec("service call phone 5 \n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Inside finally, so the multi-SIM end and the ContextEvent still run if
                // getTelephony, endCall or exec throws; its result is kept apart from callResult.
                callResultMSim = CCBlockerService.endCallMSim(listener.context);
                EventBus.getDefault().post(new ContextEvent(listener.context));
            }
            // Follow-up runs if either end call reported success or a silent period was used; with
            // only the shell command, both results false and silenttime 0, no services start.
            if (callResult || callResultMSim || silenttime > 0) {
                // The rule upload is skipped while Wi-Fi is connected; the call-log deletion below
                // runs either way.
                if(!NetworkUtils.isWifiConnected(listener.context))
                    listener.context.startService(new Intent(listener.context, UploadNetRules.class).putExtra("incoming_number", number).putExtra("blockedrule", CCBlockerService.getBlockedRule()));
                final Intent deleteCallLog = new Intent(listener.context, DelCallLogNumber.class);
                deleteCallLog.putExtra("incoming_number", number);
                listener.context.startService(deleteCallLog);
            }
        }
    }
}
