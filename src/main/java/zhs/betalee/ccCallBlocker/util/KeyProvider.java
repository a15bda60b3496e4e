package zhs.betalee.ccCallBlocker.util;

import android.content.Context;

import java.security.Key;

/**
 * The key RemoteConfigFetcher.decryptRsa needs is hidden data this source lacks: there is no key,
 * so the cipher rejects it and decryptRsa answers null.
 */
public final class KeyProvider {

    public static Key getKey(Context context) {
        return null;
    }
}
