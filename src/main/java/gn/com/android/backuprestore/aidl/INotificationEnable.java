/*
 * Defines a Binder interface with one call that carries a single boolean across processes.
 * Stub.asInterface returns the local Stub object when the binder lives in the same process, or
 * otherwise a Proxy. The Proxy writes the interface token and the boolean as an int into a Parcel
 * and sends transaction 1. Stub.onTransact checks the token, turns the int back into a boolean and
 * calls the subclass's enableNotification. It then writes an empty reply, so a server-side
 * exception is rethrown in the caller by readException.
 */
package gn.com.android.backuprestore.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotificationEnable extends IInterface {
    void enableNotification(boolean enable) throws RemoteException;

    public static abstract class Stub extends Binder implements INotificationEnable {
        /**
         * Both sides must agree on this string: Proxy writes it as the interface token, and
         * enforceInterface in onTransact rejects a parcel that carries any other.
         */
        private static final String DESCRIPTOR = "gn.com.android.backuprestore.aidl.INotificationEnable";
        static final int TRANSACTION_enableNotification = 1;

        private static class Proxy implements INotificationEnable {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void enableNotification(boolean enabled) throws RemoteException {
                int i = 1;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The boolean travels as 1 or 0, and onTransact reads any nonzero int as true.
                    if (!enabled) {
                        i = 0;
                    }
                    _data.writeInt(i);
                    // Flags 0 makes this a blocking two-way call, so the reply is filled before
                    // readException checks it.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INotificationEnable asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof INotificationEnable)) {
                return new Proxy(obj);
            }
            return (INotificationEnable) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    enableNotification(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // Answered without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
