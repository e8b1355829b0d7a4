/*
 * Binder glue for a size report. A caller holding an IBinder gets either the local Stub or a Proxy
 * from asInterface. The Proxy writes the interface token and a map into a parcel and transacts.
 * The receiving Stub checks the token, reads the map back and calls onGameSizeResult. Both sides
 * must use the same descriptor and transaction code.
 */
package sdk.taptap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface ISCEGameSizeCallback extends IInterface {
    public static abstract class Stub extends Binder implements ISCEGameSizeCallback {
        private static final String DESCRIPTOR = "sdk.taptap.ISCEGameSizeCallback";

        static final int TRANSACTION_onGameSizeResult = FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within one process queryLocalInterface returns the Stub itself, so calls skip parceling;
         * any other binder, or one whose local interface is of another type, is wrapped in a
         * Proxy.
         */
        public static ISCEGameSizeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISCEGameSizeCallback))) {
                return ((ISCEGameSizeCallback) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onGameSizeResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // readHashMap rebuilds the map written by writeMap, loading any parcelable
                    // values with this class's loader.
                    Map _arg0 = data.readHashMap(this.getClass().getClassLoader());
                    this.onGameSizeResult(_arg0);
                    // Marks the reply as exception-free, so the Proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISCEGameSizeCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGameSizeResult(Map sizeList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(sizeList);
                    // Flags 0 make the call synchronous; the parcels are recycled in finally even
                    // when transact throws.
                    mRemote.transact(Stub.TRANSACTION_onGameSizeResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onGameSizeResult(Map sizeList) throws RemoteException;
}
