/*
 * A Binder IPC contract in the AIDL stub and proxy pattern. Most calls take a long, and
 * registerKey turns a string into a long. BrowserHelperStub is subclassed on the serving side and
 * turns each incoming transaction code into a call on its own methods. asInterface gives clients
 * either that local object or a BrowserHelperProxy, which writes the same codes and arguments into
 * Parcels. Both sides must agree on every code, argument order and reply layout; setValue,
 * setModeWithData, setMode and reset are sent one-way and return nothing.
 */
package lannotec;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBrowserHelper extends IInterface {

    /**
     * Transaction code 8; the reply carries one int.
     */
    int getCount(long handle) throws RemoteException;

    /**
     * Code 11; the reply carries one int.
     */
    int getLevel(long handle) throws RemoteException;

    /**
     * Code 13; the reply is a single string, which may be null.
     */
    String getLabel(long handle) throws RemoteException;

    /**
     * Code 2; the reply is a single string.
     */
    String getName(long handle) throws RemoteException;

    /**
     * Code 14; the reply is a single string.
     */
    String getTitle(long handle) throws RemoteException;

    /**
     * Code 15; the reply starts with a 1 or 0 marker so that a null Bundle can cross the boundary.
     */
    Bundle getExtras(long handle) throws RemoteException;

    /**
     * Code 3; the boolean travels as the int 1 or 0.
     */
    boolean isEnabled(long handle) throws RemoteException;

    /**
     * Code 4; the boolean travels as the int 1 or 0.
     */
    boolean isActive(long handle) throws RemoteException;

    /**
     * Code 7; the boolean travels as the int 1 or 0.
     */
    boolean isReady(long handle) throws RemoteException;

    /**
     * Code 12; sends the long and then the int, and the reply is one int.
     */
    int queryCode(long handle, int code) throws RemoteException;

    /**
     * Code 10, sent one-way: the proxy returns without waiting and receives neither a result nor a
     * remote exception.
     */
    void reset(long handle) throws RemoteException;

    /**
     * Code 1; the only call keyed by a string rather than a long, and its reply is a long.
     */
    long registerKey(String key) throws RemoteException;

    /**
     * Code 5, one-way; the long is written first, then the string.
     */
    void setValue(long handle, String value) throws RemoteException;

    /**
     * Code 9, one-way; the long is written first, then the int.
     */
    void setMode(long handle, int mode) throws RemoteException;

    /**
     * Code 6, one-way; long, int, then string, and the stub reads them back in that same order.
     */
    void setModeWithData(long handle, int mode, String data) throws RemoteException;

    /**
     * The serving side. A subclass implements the interface methods, and Binder delivers each
     * incoming call to onTransact.
     */
    abstract class BrowserHelperStub extends Binder implements IBrowserHelper {

        public BrowserHelperStub() {
            // Registering the descriptor lets queryLocalInterface find this object when the client
            // is in the same process, so asInterface can skip Parcel marshalling.
            attachInterface(this, "com.qihoo.browpf.IBrowserHelper");
        }

        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a new proxy that marshals each call.
         */
        public static IBrowserHelper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder
                    .queryLocalInterface("com.qihoo.browpf.IBrowserHelper");
            if (iInterface != null && (iInterface instanceof IBrowserHelper)) {
                return (IBrowserHelper) iInterface;
            }
            return new BrowserHelperProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case first checks the interface token written by the proxy, then reads the
            // arguments in exactly the order the proxy wrote them. Returning true tells Binder the
            // code was handled.
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query. That query carries no interface
                    // token, so nothing is enforced here.
                    reply.writeString("com.qihoo.browpf.IBrowserHelper");
                    return true;
                case 1:
                    // enforceInterface throws SecurityException if the caller's token names a
                    // different interface, which stops a mismatched client from being misread.
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    long wrapIndex = registerKey(data.readString());
                    // writeNoException has to come before the result, because the proxy's
                    // readException consumes this header before it reads the value.
                    reply.writeNoException();
                    reply.writeLong(wrapIndex);
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    String wrapKey = getName(data.readLong());
                    reply.writeNoException();
                    reply.writeString(wrapKey);
                    return true;
                case 3:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    boolean wrapKeyEnabled = isEnabled(data.readLong());
                    reply.writeNoException();
                    // Booleans go out as the int 1 or 0; the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(wrapKeyEnabled ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    boolean wrapKeyActive = isActive(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(wrapKeyActive ? 1 : 0);
                    return true;
                case 5:
                    // one-way call: no reply is written
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    setValue(data.readLong(), data.readString());
                    return true;
                // As in cases 9 and 10, this one-way case writes nothing into reply.
                case 6:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    setModeWithData(data.readLong(), data.readInt(), data.readString());
                    return true;
                case 7:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    boolean wrapKeyReady = isReady(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(wrapKeyReady ? 1 : 0);
                    return true;
                case 8:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    int count = getCount(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                case 9:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    setMode(data.readLong(), data.readInt());
                    return true;
                case 10:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    reset(data.readLong());
                    return true;
                case 11:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    int level = getLevel(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(level);
                    return true;
                case 12:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    int queryResult = queryCode(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(queryResult);
                    return true;
                case 13:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    String wrapLabel = getLabel(data.readLong());
                    reply.writeNoException();
                    reply.writeString(wrapLabel);
                    return true;
                case 14:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    String wrapTitle = getTitle(data.readLong());
                    reply.writeNoException();
                    reply.writeString(wrapTitle);
                    return true;
                case 15:
                    data.enforceInterface("com.qihoo.browpf.IBrowserHelper");
                    Bundle wrapExtras = getExtras(data.readLong());
                    reply.writeNoException();
                    // A 1 marker comes before a present Bundle, and a lone 0 stands for null,
                    // which matches the proxy's readInt check.
                    if (wrapExtras != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value while
                        // it is flattened.
                        wrapExtras.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling, which deals with the
                    // framework's reserved codes and returns false for the others.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side, used when the binder is remote. Each method packs its arguments into a
         * Parcel under the same code the stub expects.
         */
        static final class BrowserHelperProxy implements IBrowserHelper {
            /**
             * The remote binder that every call is sent through; asBinder also returns it.
             */
            private IBinder binder;

            BrowserHelperProxy(IBinder iBinder) {
                binder = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return binder;
            }

            @Override
            public final int getCount(long index) throws RemoteException {
                // Both Parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(index);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    binder.transact(8, data, reply, 0);
                    // Rethrows any exception the remote method raised before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getLevel(long level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(level);
                    binder.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getLabel(long label) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    binder.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getName(long name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(name);
                    binder.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getTitle(long title) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(title);
                    binder.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final Bundle getExtras(long extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(extras);
                    binder.transact(15, data, reply, 0);
                    reply.readException();
                    // Reads the 1/0 marker first; with 0, no Bundle bytes follow and null is
                    // returned.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isEnabled(long label) throws RemoteException {
                boolean enabled = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    binder.transact(3, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true. For example, 1 from the stub gives true and
                    // 0 gives false.
                    if (reply.readInt() != 0)
                        enabled = true;
                    return enabled;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isActive(long label) throws RemoteException {
                boolean active = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    binder.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        active = true;
                    return active;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isReady(long label) throws RemoteException {
                boolean ready = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    binder.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                        ready = true;
                    return ready;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int queryCode(long label, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    // The int follows the long, which is the order the stub's case 12 reads them.
                    data.writeInt(code);
                    binder.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void reset(long label) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    // Flag 1 makes the call one-way. No reply Parcel is obtained, transact returns
                    // without waiting, and remote failures are not reported back.
                    binder.transact(10, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final long registerKey(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeString(name);
                    binder.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setValue(long label, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    data.writeString(value);
                    binder.transact(5, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void setMode(long label, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    data.writeInt(mode);
                    binder.transact(9, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public final void setModeWithData(long label, int mode, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.IBrowserHelper");
                    data.writeLong(label);
                    data.writeInt(mode);
                    // The write order long, int, string must match the stub's reads in case 6, or
                    // the values will be misparsed.
                    data.writeString(name);
                    binder.transact(6, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
