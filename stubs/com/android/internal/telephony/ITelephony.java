// Stand-in for the platform's hidden ITelephony binder interface (only the calls the blocker makes), written as AIDL writes it.
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    boolean endCall() throws RemoteException;

    boolean endCallForSubscriber(int subId) throws RemoteException;

    abstract class Stub extends Binder implements ITelephony {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";
        /**
         * These codes count from FIRST_CALL_TRANSACTION over just the two methods declared here,
         * while the platform's generated stub numbers every method of its full interface, where
         * endCall is not the first, so the codes this Proxy sends to the real telephony service
         * need not select endCall there.
         */
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_endCallForSubscriber = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephony asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITelephony) {
                return (ITelephony) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_endCall:
                    data.enforceInterface(DESCRIPTOR);
                    boolean ended = endCall();
                    reply.writeNoException();
                    reply.writeInt(ended ? 1 : 0);
                    return true;
                case TRANSACTION_endCallForSubscriber:
                    data.enforceInterface(DESCRIPTOR);
                    boolean endedSub = endCallForSubscriber(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(endedSub ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITelephony {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean endCall() throws RemoteException {
                return call(TRANSACTION_endCall, false, 0);
            }

            @Override
            public boolean endCallForSubscriber(int subId) throws RemoteException {
                return call(TRANSACTION_endCallForSubscriber, true, subId);
            }

            private boolean call(int code, boolean withArg, int arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withArg) {
                        data.writeInt(arg);
                    }
                    remote.transact(code, data, reply, 0);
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
