package zhs.betalee.ccCallBlocker.util.region;

import android.app.ActivityThread;

import zhs.betalee.ccCallBlocker.util.location.PhoneLocator;

/**
 * Checks a location rule against the same data PhoneLocator reads.
 */
public final class RegionLookup {

    /**
     * True when the name, e.g. "广东" or "广东深圳", is part of a known location. The rule editor
     * calls this without a context, so the application's own is used.
     */
    public static boolean isKnownRegion(String name) {
        return PhoneLocator.getInstance(ActivityThread.currentApplication()).hasLocation(name);
    }
}
