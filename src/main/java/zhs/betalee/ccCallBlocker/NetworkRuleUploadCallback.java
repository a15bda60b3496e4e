package zhs.betalee.ccCallBlocker;

import android.content.Intent;

import zhs.betalee.ccCallBlocker.service.UploadNetRules;
import zhs.betalee.ccCallBlocker.util.FileCleaner;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;
import zhs.betalee.ccCallBlocker.util.StringDecoder;

/**
 * Result of the post-call lookup. A hit uploads the number with a "[label]location" text plus
 * suffix, the same form NetworkBlockCallback builds. Failure does nothing.
 */
final class NetworkRuleUploadCallback implements RemoteConfigFetcher.CheckCallback {
    final DelayedNetworkCheck check;

    NetworkRuleUploadCallback(DelayedNetworkCheck check) {
        this.check = check;
    }

    @Override
    public final void onResult(boolean success, String label, String location) {
        if (success) {
            check.listener.context.startService(new Intent(check.listener.context, UploadNetRules.class).putExtra("incoming_number", check.number).putExtra("blockedrule", "[" + label + "]" + location + new String(StringDecoder.decode("5qCH6K6w"))));
            FileCleaner.trimCache(check.listener.context.getCacheDir());
        }
    }
}
