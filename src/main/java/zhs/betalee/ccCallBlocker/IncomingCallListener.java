/*
 * Reacts to phone call state changes and drives the blocking flow. On ringing, with the
 * networkblock setting on, it strips the country code, skips contacts and allow-rule matches,
 * queues CallBlockRunnable for the local rules and, if a network is available, starts a remote
 * lookup answered by NetworkBlockCallback. On idle it hides the floating view, starts the offline
 * rule download, queues DelayedNetworkCheck when the remote lookup was skipped, and can forward
 * the number through ServerChanClient. lastNumber and networkRequested carry state from ringing to
 * idle and are reset at each idle.
 */
package zhs.betalee.ccCallBlocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import zhs.betalee.ccCallBlocker.database.ContactLookup;
import zhs.betalee.ccCallBlocker.liteorm.NetworkUtils;
import zhs.betalee.ccCallBlocker.service.DownOfflineRules;
import zhs.betalee.ccCallBlocker.util.CallFilter;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;
import zhs.betalee.ccCallBlocker.util.ServerChanClient;

public final class IncomingCallListener extends PhoneStateListener {

    /**
     * Number from the last ring; read by the idle branch and cleared there.
     */
    private String lastNumber = null;
    Context context;
    /**
     * False only when networkblock was on, the number passed the checks and no network was
     * available; the idle branch then retries the lookup.
     */
    private boolean networkRequested = true;

    IncomingCallListener(Context context) {
        // Holding the application context means the Context the caller passed is not retained by
        // this long-lived listener.
        this.context = context.getApplicationContext();
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                lastNumber = incomingNumber;
                // Null, empty or shorter-than-6 numbers skip the network checks but still reach
                // blockIncomingCallCached below.
                if (incomingNumber != null && !incomingNumber.isEmpty() && incomingNumber.length() >= 6) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    if (sharedPref.getBoolean("networkblock", false)) {
                        final String stripped = NotificationHelper.stripCountryCode(incomingNumber);
                        if (!ContactLookup.isContact(context, stripped) && !CallFilter.matchesRule(stripped, CCBlockerService.getAllowRules())) {
                            // Queued on the executor so the silent-period sleep in
                            // CallBlockRunnable does not hold up this callback.
                            CCBlockerService.getExecutor().execute(new CallBlockRunnable(this, stripped));
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                networkRequested = true;
                                new RemoteConfigFetcher().fetchRemoteConfig(context, stripped, new NetworkBlockCallback(this, stripped));
                            } else {
                                networkRequested = false;
                            }
                        }
                    }
                }
                // Runs on every ring, whether or not the network path was taken, and gets the raw
                // number rather than the stripped one.
                CCBlockerService.blockIncomingCallCached(context, incomingNumber);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:  //接电话
                CCBlockerService.hideFloatingView();
                break;
            case TelephonyManager.CALL_STATE_IDLE:   //挂电话或暂停
                CCBlockerService.hideFloatingView();
                // Started on every idle, including an idle reported without a preceding call.
                context.startService(new Intent(context, DownOfflineRules.class));
                final String rawNumber = lastNumber;
                // Retries only when the ring skipped the remote lookup; the contact and allow
                // checks are repeated on the same stripped number.
                if (!networkRequested && rawNumber != null && !rawNumber.isEmpty()) {
                    final String stripped = NotificationHelper.stripCountryCode(rawNumber);
                    if (!ContactLookup.isContact(context, stripped) && !CallFilter.matchesRule(stripped, CCBlockerService.getAllowRules())) {
                        CCBlockerService.getExecutor().execute(new DelayedNetworkCheck(this, stripped));
                    }
                }
                String title = lastNumber;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Forwarding needs the setting on and a number from the last ring; title starts as
                // lastNumber and may get the contact name appended.
                if (sharedPref.getBoolean("checkbox_sendallincomingcall", false) && title != null && !title.isEmpty()) {
                    final String sckey = sharedPref.getString("sckey", "");
                    // Keys shorter than 32 characters, including the empty default, skip the send.
                    if (sckey.length() >= 32) {
                        final String name = ContactLookup.getContactName(context, NotificationHelper.stripCountryCode(title));
                        if (name != null) {
                            // For example, "123456" with contact "A" becomes "123456-A"; the
                            // location lookup below still receives the plain number.
                            title += "-" + name;
                        }
                        final HashMap<String, String> map = new HashMap<String, String>();
                        map.put("text", title);
                        // The description has two bullet lines: the location of the raw number,
                        // then the formatted current time.
                        final String details = "* " + CCBlockerService.lookupLocation(context, lastNumber) + "。 \n\n* " + NotificationHelper.formatTime(context, System.currentTimeMillis(), true);
                        map.put("desp", details);
                        ServerChanClient.getInstance(context, sckey).sendMessage(map, new SendResultCallback(this));
                    }
                }
                // Cleared so that a later idle without ringing neither retries nor forwards a
                // stale number, and a later call that skips the network checks is not retried.
                lastNumber = null;
                networkRequested = true;
                break;
        }
    }
}
