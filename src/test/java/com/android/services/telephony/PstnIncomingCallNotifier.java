// Test fixture: the phone process's incoming-call notifier under the name the Xposed module looks up.
package com.android.services.telephony;

import android.os.AsyncResult;

import java.util.ArrayList;
import java.util.List;

public class PstnIncomingCallNotifier {
    /** Connections that reached the original method, i.e. rang. */
    public final List<Object> rung = new ArrayList<>();

    private void handleNewRingingConnection(AsyncResult asyncResult) {
        rung.add(asyncResult.result);
    }

    /** A ringing connection as the phone process hands it over. */
    public static class Connection {
        private final String address;
        public boolean hungUp;

        public Connection(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void hangup() {
            hungUp = true;
        }
    }
}
