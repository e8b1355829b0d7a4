/*
 * Binder glue for uninstall updates, with two calls, progress and result, each under its own
 * transaction code. A Proxy writes the interface token and the arguments into a parcel and
 * transacts. The receiving Stub checks the token, reads the arguments in the same order, calls the
 * matching method and writes an empty reply. Callers in the same process get the Stub itself from
 * asInterface.
 */
package sdk.taptap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISCEUninstallCallback extends IInterface {
    public static abstract class Stub extends Binder implements ISCEUninstallCallback {
        private static final String DESCRIPTOR = "sdk.taptap.ISCEUninstallCallback";

        static final int TRANSACTION_onProgress = FIRST_CALL_TRANSACTION;
        /**
         * onTransact matches codes by value, so onProgress and onResult must keep distinct offsets
         * from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when it lives in this process and
         * implements the interface, and a Proxy otherwise.
         */
        public static ISCEUninstallCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISCEUninstallCallback))) {
                return ((ISCEUninstallCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: appId, progress, then all.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.onProgress(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The boolean travels as an int, 1 for true and 0 for false, so any non-zero
                    // value reads as true.
                    boolean _arg1 = (0 != data.readInt());
                    String _arg2 = data.readString();
                    this.onResult(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISCEUninstallCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onProgress(String appId, int progress, int all) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeInt(progress);
                    _data.writeInt(all);
                    // A synchronous call; readException rethrows on this side any exception that
                    // the remote onTransact reported.
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResult(String appId, boolean success, String errMsg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // Encodes success as 1 or 0 to match the int read in onTransact.
                    _data.writeInt(((success) ? (1) : (0)));
                    _data.writeString(errMsg);
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onProgress(String appId, int progress, int all) throws RemoteException;

    void onResult(String appId, boolean success, String errMsg) throws RemoteException;
}
