// Stand-in for the multi-SIM ITelephonyMSim binder interface some vendors ship (only endCall(slot)), written as AIDL writes it.
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephonyMSim extends IInterface {

    boolean endCall(int subscription) throws RemoteException;

    abstract class Stub extends Binder implements ITelephonyMSim {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephonyMSim";
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephonyMSim asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITelephonyMSim) {
                return (ITelephonyMSim) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_endCall) {
                data.enforceInterface(DESCRIPTOR);
                boolean ended = endCall(data.readInt());
                reply.writeNoException();
                reply.writeInt(ended ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITelephonyMSim {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean endCall(int subscription) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subscription);
                    remote.transact(TRANSACTION_endCall, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
