/*
 * Creates dynamic proxies for an interface and sends each call across a binder. The
 * ChannelRegistry supplies that binder and MessengerCore encodes the call and decodes the reply.
 * Every call is a synchronous binder transaction on the calling thread. A missing binder or a
 * RemoteException surfaces as RemoteCallException with CODE_NO_SERVER, and server-side failures
 * surface through MessengerCore.result.
 */
package lannotec;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Client;
import com.qihoo.messenger.internal.call.Request;
import com.qihoo.messenger.internal.call.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxies whose calls travel as Requests over the binder the registry gives.
 */
public class MessengerClient implements Client {
    /**
     * Sits below the server's codes 0 to 3, so callers can tell a call that never arrived from one
     * the server rejected.
     */
    public static final int CODE_NO_SERVER = -1;
    private final MessengerCore core;
    private final ChannelRegistry registry;

    public MessengerClient(MessengerCore core, ChannelRegistry registry) {
        this.core = core;
        this.registry = registry;
    }

    @Override
    public <T> T of(Class<T> cls) {
        // The interface's fully qualified name becomes the service name the server must have
        // registered.
        return of(cls.getName(), cls);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T of(final String name, Class<T> cls) {
        // Proxy.newProxyInstance accepts only interfaces, so passing a class fails here before any
        // call is made.
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Object's methods are answered locally and never sent. equals is proxy identity,
                // hashCode is the identity hash, and anything else, such as toString, gets a fixed
                // label.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "Messenger proxy of " + name;
                    }
                }
                return call(name, method, args);
            }
        });
    }

    private Object call(String name, Method method, Object[] args) {
        // The binder is fetched on every call, so one set after the proxy was made is still picked
        // up.
        IBinder binder = registry.get();
        if (binder == null) {
            throw new RemoteCallException(CODE_NO_SERVER, "no server for " + name);
        }
        // Arguments are encoded before any Parcel is obtained, so an encoding failure leaves
        // nothing to recycle.
        Request request = core.request(name, method, args);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeToParcel(data, 0);
            // Flags 0 make this a blocking two-way call, so reply is filled when transact returns.
            binder.transact(MessengerCore.TRANSACTION_CALL, data, reply, 0);
            // The reply must be rewound to its start before the Response is read from it.
            reply.setDataPosition(0);
            // A non-OK code throws RemoteCallException from here, and the finally block still
            // recycles both parcels.
            return core.result(Response.CREATOR.createFromParcel(reply), method);
        } catch (RemoteException e) {
            throw new RemoteCallException(CODE_NO_SERVER, String.valueOf(e));
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
