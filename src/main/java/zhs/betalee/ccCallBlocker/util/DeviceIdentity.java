package zhs.betalee.ccCallBlocker.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The id that marks this device's orders (their description).
 */
public final class DeviceIdentity {

    private DeviceIdentity() {
    }

    /**
     * The IMEI when it may be read, else the ANDROID_ID, else "".
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // not readable without READ_PHONE_STATE, nor at all from Android 10 on
        }
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }
}
