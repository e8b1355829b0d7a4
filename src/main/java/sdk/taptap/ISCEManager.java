/*
 * Binder interface for a game-management service with three calls: uninstall a game by id, query
 * the sizes of listed games and query the sizes of all games, each taking a callback binder for
 * results. Stub is the service side: asInterface hands same-process callers the local object and
 * wraps a remote binder in Proxy, and onTransact unpacks each parcel by transaction code and
 * dispatches to the implementation. Proxy packs the interface token, the arguments and the
 * callback binder in the exact order onTransact reads them, sends the call, then reads back any
 * exception and, for getGameSize, the string list. If transact reports the code unhandled and a
 * default implementation is registered, the proxy forwards the call to it instead. Default is a
 * no-op implementation.
 */
package sdk.taptap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ISCEManager extends IInterface {
    public static abstract class Stub extends Binder implements ISCEManager {
        /**
         * Written first into every request and checked by enforceInterface, so both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "sdk.taptap.ISCEManager";

        /**
         * Transaction codes: uninstallGame is FIRST_CALL_TRANSACTION, getGameSize one more and
         * getAllGameSize two more; Proxy and onTransact must agree on them.
         */
        static final int TRANSACTION_getAllGameSize = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getGameSize = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_uninstallGame = FIRST_CALL_TRANSACTION;


        public Stub() {
            // Registers this object so queryLocalInterface finds it for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local match returns the stub itself, so calls skip
         * parceling.
         */
        public static ISCEManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISCEManager))) {
                return ((ISCEManager) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Only the first non-null implementation is kept; later calls return false and leave it
         * unchanged.
         */
        public static boolean setDefaultImpl(ISCEManager impl) {

            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISCEManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers interface queries with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_uninstallGame: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    ISCEUninstallCallback _arg1;
                    // A null binder in the parcel yields a null callback for the implementation.
                    _arg1 = ISCEUninstallCallback.Stub.asInterface(data.readStrongBinder());
                    this.uninstallGame(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGameSize: {
                    data.enforceInterface(DESCRIPTOR);
                    ArrayList<String> _arg0;
                    // A fresh list is read from the parcel and written back into the reply after
                    // the call, so any changes the implementation makes reach the caller's list.
                    _arg0 = data.createStringArrayList();
                    ISCEGameSizeCallback _arg1;
                    _arg1 = ISCEGameSizeCallback.Stub.asInterface(data.readStrongBinder());
                    this.getGameSize(_arg0, _arg1);
                    reply.writeNoException();
                    // Must follow writeNoException, because the proxy reads the exception status
                    // before the list.
                    reply.writeStringList(_arg0);
                    return true;
                }
                case TRANSACTION_getAllGameSize: {
                    data.enforceInterface(DESCRIPTOR);
                    ISCEGameSizeCallback _arg0;
                    _arg0 = ISCEGameSizeCallback.Stub.asInterface(data.readStrongBinder());
                    this.getAllGameSize(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISCEManager {
            public static ISCEManager sDefaultImpl;
            /**
             * Binder of the remote service that every call is sent to.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void uninstallGame(String appId, ISCEUninstallCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 makes the call synchronous: it blocks until the service's onTransact
                    // returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_uninstallGame, _data, _reply, 0);
                    // A false status means the remote side did not handle the code; only then, and
                    // only with a registered default implementation, is the call redirected.
                    if (!_status && ISCEManager.Stub.getDefaultImpl() != null) {
                        ISCEManager.Stub.getDefaultImpl().uninstallGame(appId, callback);
                        return;
                    }
                    // Rethrows on this side any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getGameSize(List<String> appIdList, ISCEGameSizeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(appIdList);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getGameSize, _data, _reply, 0);
                    if (!_status && ISCEManager.Stub.getDefaultImpl() != null) {
                        ISCEManager.Stub.getDefaultImpl().getGameSize(appIdList, callback);
                        return;
                    }
                    _reply.readException();
                    // Replaces the caller's list contents with the list returned by the service.
                    _reply.readStringList(appIdList);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAllGameSize, _data, _reply, 0);
                    if (!_status && ISCEManager.Stub.getDefaultImpl() != null) {
                        ISCEManager.Stub.getDefaultImpl().getAllGameSize(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void uninstallGame(String appId, ISCEUninstallCallback callback) throws RemoteException;

    void getGameSize(List<String> appIdList, ISCEGameSizeCallback callback) throws RemoteException;

    void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException;

    /**
     * Every method does nothing and asBinder returns null.
     */
    class Default implements ISCEManager {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void uninstallGame(String appId, ISCEUninstallCallback callback) throws RemoteException {
        }

        @Override
        public void getGameSize(List<String> appIdList, ISCEGameSizeCallback callback) throws RemoteException {
        }

        @Override
        public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException {
        }
    }
}
