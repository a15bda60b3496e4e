/*
 * Retries the remote lookup for a number that rang while no network was available. On the executor
 * it waits ten seconds, gives up if the network is still down, and otherwise passes the result to
 * NetworkRuleUploadCallback.
 */
package zhs.betalee.ccCallBlocker;

import android.os.SystemClock;

import zhs.betalee.ccCallBlocker.liteorm.NetworkUtils;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;

final class DelayedNetworkCheck implements Runnable {
    final IncomingCallListener listener;
    final String number;

    DelayedNetworkCheck(IncomingCallListener listener, String number) {
        this.listener = listener;
        this.number = number;
    }

    @Override
    public final void run() {
        // Sleeps the executor thread to give the connection time to come back after the call.
        SystemClock.sleep(10000);
        if (!NetworkUtils.isNetworkAvailable(listener.context)) {
            return;
        }
        new RemoteConfigFetcher().fetchRemoteConfig(listener.context, number, new NetworkRuleUploadCallback(this));
    }
}
