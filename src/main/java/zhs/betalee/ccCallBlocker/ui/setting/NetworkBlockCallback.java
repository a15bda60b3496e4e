package zhs.betalee.ccCallBlocker.ui.setting;

import android.content.Context;
import android.content.Intent;

import zhs.betalee.ccCallBlocker.service.DownOfflineRules;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;

/**
 * Answers the network probe that Settings runs when "networkblock" changes: when the network is
 * reachable, the offline rules are downloaded at once ("manual" skips the interval check).
 */
final class NetworkBlockCallback implements RemoteConfigFetcher.CheckCallback {
    final Settings settings;

    NetworkBlockCallback(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onResult(boolean reachable, String label, String detail) {
        if (reachable) {
            Context context = settings.getApplicationContext();
            context.startService(new Intent(context, DownOfflineRules.class).putExtra("manual", true));
        }
    }
}
