// Stand-in for the small format-string logger the code calls as com.b.a.f; writes to android.util.Log.
package com.b.a;

import android.util.Log;

public final class f {
    private static final String TAG = "f";

    public static void a(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void b(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void c(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
