/*
 * Defines the calls this app makes into the assist service across a Binder, and implements both
 * ends of that channel. Callers obtain an IAssistService from Stub.asInterface: inside the serving
 * process that is the Stub subclass itself, anywhere else a Proxy. The Proxy packs the interface
 * token and arguments into a Parcel, blocks in transact with the method's code, and unpacks an
 * exception or a result from the reply. On the serving side onTransact checks the token, unpacks
 * the arguments in the same order, calls the subclass's method and writes the no-exception marker
 * followed by any return value.
 */
package gn.com.android.backuprestore.assist.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the assist service, which another app serves (bound with the action
 * "gn.com.android.backuprestore.ASSIST"). Both sides must agree on DESCRIPTOR and on the
 * transaction codes, 1 to 13 in the order the methods are declared here.
 */
public interface IAssistService extends IInterface {
    /**
     * Each method has a TRANSACTION_ constant, a Proxy method and an onTransact case that must
     * agree on argument order and types; changing a signature means changing all three and the
     * server's copy of this interface.
     */
    void FileCopy(String src, String dst, int uid) throws RemoteException;

    void changeOwnerAndGroupOfOneFile(String path, String owner, String group) throws RemoteException;

    void writeSetting(String table, String name, String value) throws RemoteException;

    void initInstaller(String packages) throws RemoteException;

    void installAPK(String apk, String dir) throws RemoteException;

    int backupAPK(String pkg, String sourceDir, String destDir, int uid) throws RemoteException;

    void readEmailData() throws RemoteException;

    /**
     * The string is read with readString, so a null written by the server arrives as null.
     */
    String getEmailNextAccount() throws RemoteException;

    void writeEmailAccount(String json) throws RemoteException;

    int getEmailAccountCount() throws RemoteException;

    void destroyEmailData() throws RemoteException;

    /**
     * This and the next method return sizes as Java int, so the reply can carry only values up to
     * Integer.MAX_VALUE.
     */
    int getApkFileSize(String path) throws RemoteException;

    int getTotelFileSystemSize(String path) throws RemoteException;

    /**
     * Server base: a subclass supplies the thirteen methods, construction registers it under
     * DESCRIPTOR for same-process lookups, and onTransact turns each incoming code back into a
     * call on it.
     */
    public static abstract class Stub extends Binder implements IAssistService {
        /**
         * Proxy writes this token at the start of every request and onTransact checks it with
         * enforceInterface; any difference makes the server throw before reading arguments.
         */
        private static final String DESCRIPTOR = "gn.com.android.backuprestore.assist.aidl.IAssistService";
        /**
         * Codes begin at 1, the value of IBinder.FIRST_CALL_TRANSACTION; both processes must map
         * each code to the same method, or a call lands on the wrong method with misread
         * arguments.
         */
        static final int TRANSACTION_FileCopy = 1;
        static final int TRANSACTION_changeOwnerAndGroupOfOneFile = 2;
        static final int TRANSACTION_writeSetting = 3;
        static final int TRANSACTION_initInstaller = 4;
        static final int TRANSACTION_installAPK = 5;
        static final int TRANSACTION_backupAPK = 6;
        static final int TRANSACTION_readEmailData = 7;
        static final int TRANSACTION_getEmailNextAccount = 8;
        static final int TRANSACTION_writeEmailAccount = 9;
        static final int TRANSACTION_getEmailAccountCount = 10;
        static final int TRANSACTION_destroyEmailData = 11;
        static final int TRANSACTION_getApkFileSize = 12;
        static final int TRANSACTION_getTotelFileSystemSize = 13;

        /**
         * Client side for a binder in another process. It holds only the remote binder and keeps
         * no state between calls, so each method obtains, fills and recycles its own request and
         * reply parcels.
         */
        private static class Proxy implements IAssistService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Hands back the wrapped remote binder, not the Proxy itself.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void FileCopy(String src, String dst, int uid) throws RemoteException {
                // Both parcels come from a shared pool and are given back in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact calls enforceInterface before
                    // reading the arguments, which follow in declaration order.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(src);
                    _data.writeString(dst);
                    // The uid goes after the two strings as a plain int; onTransact reads the
                    // three values back in exactly this order.
                    _data.writeInt(uid);
                    // Flags 0 make this a blocking call. readException rethrows any exception
                    // raised by the remote side.
                    this.mRemote.transact(Stub.TRANSACTION_FileCopy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void changeOwnerAndGroupOfOneFile(String path, String owner, String group) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeString(owner);
                    _data.writeString(group);
                    this.mRemote.transact(Stub.TRANSACTION_changeOwnerAndGroupOfOneFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void writeSetting(String table, String name, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // table, name and value go as three strings in this order; nothing on this
                    // side checks them, null included.
                    _data.writeString(table);
                    _data.writeString(name);
                    _data.writeString(value);
                    this.mRemote.transact(Stub.TRANSACTION_writeSetting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void initInstaller(String packages) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The package list travels as a single string; its format is whatever the
                    // server parses.
                    _data.writeString(packages);
                    this.mRemote.transact(Stub.TRANSACTION_initInstaller, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void installAPK(String apk, String dir) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(apk);
                    _data.writeString(dir);
                    this.mRemote.transact(Stub.TRANSACTION_installAPK, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int backupAPK(String pkg, String sourceDir, String destDir, int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be returned after finally has recycled the
                // parcels.
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeString(sourceDir);
                    _data.writeString(destDir);
                    _data.writeInt(uid);
                    this.mRemote.transact(Stub.TRANSACTION_backupAPK, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, matching the server, which writes the
                    // no-exception marker before the value; reading in the other order would take
                    // the marker for the result.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void readEmailData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the token is sent; the server reads nothing further for this code.
                    this.mRemote.transact(Stub.TRANSACTION_readEmailData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getEmailNextAccount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getEmailNextAccount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void writeEmailAccount(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The JSON text goes as one string; nothing here parses or checks it.
                    _data.writeString(json);
                    this.mRemote.transact(Stub.TRANSACTION_writeEmailAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getEmailAccountCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getEmailAccountCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void destroyEmailData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_destroyEmailData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getApkFileSize(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(path);
                    this.mRemote.transact(Stub.TRANSACTION_getApkFileSize, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getTotelFileSystemSize(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(path);
                    this.mRemote.transact(Stub.TRANSACTION_getTotelFileSystemSize, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what
            // queryLocalInterface in asInterface finds for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when it is in this process, otherwise a Proxy. A null binder
         * gives null.
         */
        public static IAssistService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local interface registered under this descriptor that is not an IAssistService
            // also falls back to a Proxy instead of failing a cast.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAssistService)) {
                return new Proxy(obj);
            }
            return (IAssistService) iin;
        }

        public IBinder asBinder() {
            // The stub is itself the Binder, so one object serves as both implementation and
            // transport.
            return this;
        }

        /**
         * Returns true for every code handled here, after the reply is fully written.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_FileCopy: {
                    // enforceInterface throws SecurityException when the token is not DESCRIPTOR,
                    // so no argument is read and the method is not called; every case below starts
                    // the same way.
                    data.enforceInterface(DESCRIPTOR);
                    String _src = data.readString();
                    String _dst = data.readString();
                    // Read in the order the Proxy wrote them: two strings, then the int.
                    int _uid = data.readInt();
                    FileCopy(_src, _dst, _uid);
                    // Reached only after the method returns normally; an exception thrown by the
                    // method leaves this line unreached.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_changeOwnerAndGroupOfOneFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _path = data.readString();
                    String _owner = data.readString();
                    String _group = data.readString();
                    changeOwnerAndGroupOfOneFile(_path, _owner, _group);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_writeSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _table = data.readString();
                    String _name = data.readString();
                    String _value = data.readString();
                    writeSetting(_table, _name, _value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_initInstaller: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packages = data.readString();
                    initInstaller(_packages);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installAPK: {
                    data.enforceInterface(DESCRIPTOR);
                    String _apk = data.readString();
                    String _dir = data.readString();
                    installAPK(_apk, _dir);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_backupAPK: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    String _sourceDir = data.readString();
                    String _destDir = data.readString();
                    int _uid = data.readInt();
                    // The result is held until the marker is written, so the reply holds the
                    // marker first and then the int.
                    int _result = backupAPK(_pkg, _sourceDir, _destDir, _uid);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_readEmailData: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments to read; the token check is the only step before the call.
                    readEmailData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getEmailNextAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getEmailNextAccount();
                    reply.writeNoException();
                    // A null result is written as null and read back as null by the Proxy.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_writeEmailAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String _json = data.readString();
                    writeEmailAccount(_json);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getEmailAccountCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getEmailAccountCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_destroyEmailData: {
                    data.enforceInterface(DESCRIPTOR);
                    destroyEmailData();
                    reply.writeNoException();
                    return true;
                }
                // The two size cases follow the same pattern: check the token, read the path,
                // call, write the marker, then the int.
                case TRANSACTION_getApkFileSize: {
                    data.enforceInterface(DESCRIPTOR);
                    String _path = data.readString();
                    int _result = getApkFileSize(_path);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTotelFileSystemSize: {
                    data.enforceInterface(DESCRIPTOR);
                    String _path = data.readString();
                    int _result = getTotelFileSystemSize(_path);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answered without checking an interface token.
                case INTERFACE_TRANSACTION:
                    // Replies with DESCRIPTOR, which is how a client learns the interface name of
                    // this binder.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the system codes it knows
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
