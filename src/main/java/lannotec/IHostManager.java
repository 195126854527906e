/*
 * Uses the same Binder stub and proxy pattern as IBrowserHelper, under its own descriptor. The
 * queries are keyed by package or host name strings, some also by an int, and return strings, an
 * int, a PackageInfo or a Bundle. HostManagerStub decodes transaction codes 1 to 5 on the serving
 * side, and HostManagerProxy encodes them on the client side. Every call here waits for a reply,
 * and nullable Parcelable results are sent behind a 1 or 0 marker.
 */
package lannotec;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IHostManager extends IInterface {

    /**
     * Code 2; the int is written before the string, and the reply is a marker followed by the
     * PackageInfo when one is present.
     */
    PackageInfo getPackageInfo(int subId, String hostPkg) throws RemoteException;

    /**
     * Code 4; one string in, one string back.
     */
    String getProcessName(String hostPkg) throws RemoteException;

    /**
     * Code 3; int then string, and the reply is one int.
     */
    int getVersionCode(int subId, String hostPkg) throws RemoteException;

    /**
     * Code 1; one string in, one string back.
     */
    String resolveHost(String subPkg) throws RemoteException;

    /**
     * Code 5; the reply uses the same 1/0 marker scheme as getPackageInfo.
     */
    Bundle getHostInfo(String hostName) throws RemoteException;

    abstract class HostManagerStub extends Binder implements IHostManager {

        public HostManagerStub() {
            // This descriptor differs from IBrowserHelper's, so a binder for one interface will
            // not pass the other's enforceInterface check.
            attachInterface(this, "com.qihoo.browpf.hostmanager.IHostManager");
        }

        /**
         * Resolves the binder the same way IBrowserHelper does: null for null, the local object
         * in-process, and a proxy otherwise.
         */
        public static IHostManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.qihoo.browpf.hostmanager.IHostManager");
            if (iInterface != null && (iInterface instanceof IHostManager)) {
                return (IHostManager) iInterface;
            }
            return new HostManagerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            // Each case checks the caller's interface token, then reads the arguments in the
            // proxy's write order before calling the local implementation.
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.qihoo.browpf.hostmanager.IHostManager");
                    return true;
                case 1:
                    data.enforceInterface("com.qihoo.browpf.hostmanager.IHostManager");
                    String wrapHost = resolveHost(data.readString());
                    reply.writeNoException();
                    reply.writeString(wrapHost);
                    return true;
                case 2:
                    data.enforceInterface("com.qihoo.browpf.hostmanager.IHostManager");
                    // Java evaluates arguments left to right, so readInt consumes the int before
                    // readString takes the string, matching the proxy's order.
                    PackageInfo wrapPkgInfo = getPackageInfo(data.readInt(), data.readString());
                    reply.writeNoException();
                    // A null PackageInfo is sent as a lone 0; otherwise a 1 is followed by the
                    // flattened object.
                    if (wrapPkgInfo != null) {
                        reply.writeInt(1);
                        wrapPkgInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 3:
                    data.enforceInterface("com.qihoo.browpf.hostmanager.IHostManager");
                    int versionCode = getVersionCode(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(versionCode);
                    return true;
                case 4:
                    data.enforceInterface("com.qihoo.browpf.hostmanager.IHostManager");
                    String wrapProcName = getProcessName(data.readString());
                    reply.writeNoException();
                    reply.writeString(wrapProcName);
                    return true;
                case 5:
                    data.enforceInterface("com.qihoo.browpf.hostmanager.IHostManager");
                    Bundle wrapHostInfo = getHostInfo(data.readString());
                    reply.writeNoException();
                    if (wrapHostInfo != null) {
                        reply.writeInt(1);
                        wrapHostInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Codes other than 1 to 5 and the descriptor query go to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flag);
            }
        }

        static final class HostManagerProxy implements IHostManager {
            /**
             * The remote binder that every call is sent through and that asBinder returns.
             */
            private IBinder binder;

            HostManagerProxy(IBinder iBinder) {
                binder = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return binder;
            }

            @Override
            public final String getProcessName(String name) throws RemoteException {
                // The pooled Parcels are returned in finally, so a RemoteException from transact
                // or readException cannot leak them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.hostmanager.IHostManager");
                    data.writeString(name);
                    // Flag 0 blocks the calling thread until the remote side has answered.
                    binder.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final PackageInfo getPackageInfo(int index, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.hostmanager.IHostManager");
                    // The int goes first and the package name second, as case 2 expects.
                    data.writeInt(index);
                    data.writeString(packageName);
                    binder.transact(2, data, reply, 0);
                    reply.readException();
                    // Checks the marker before unparcelling; with 0, nothing follows and null is
                    // returned.
                    return reply.readInt() != 0 ? PackageInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getVersionCode(int index, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.hostmanager.IHostManager");
                    data.writeInt(index);
                    data.writeString(packageName);
                    binder.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String resolveHost(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.hostmanager.IHostManager");
                    data.writeString(name);
                    binder.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final Bundle getHostInfo(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.qihoo.browpf.hostmanager.IHostManager");
                    data.writeString(name);
                    binder.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
