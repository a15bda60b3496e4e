// Stand-in for the event logger: writes each event to android.util.Log while its switch is on.
package com.logging.core;

import android.util.Log;

public final class EventLogger {
    private static volatile LogSwitch logSwitch;

    public static void setLogSwitch(LogSwitch value) {
        logSwitch = value;
    }

    public static void log(String event) {
        LogSwitch current = logSwitch;
        if (current == null || current.isEnabled()) {
            Log.d("EventLogger", event);
        }
    }
}
