/*
 * Registers named services and answers calls to them through a single Binder. The first serve call
 * creates that Binder and publishes it to the ChannelRegistry. Each transaction decodes a Request,
 * lets MessengerCore.answer run it against the service map, and writes the Response into the
 * reply.
 */
package lannotec;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Server;
import com.qihoo.messenger.internal.call.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves every named service through one binder, published through the registry the first time
 * a service is served.
 */
public class MessengerServer implements Server {
    private final MessengerCore core;
    private final ChannelRegistry registry;
    /**
     * Concurrent, because binder threads read it while serve and release change it.
     */
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    /**
     * Created lazily and only inside the synchronized serve, so it is published once.
     */
    private Binder binder;

    public MessengerServer(MessengerCore core, ChannelRegistry registry) {
        this.core = core;
        this.registry = registry;
    }

    @Override
    public Server serve(Object service) {
        // Keyed by the runtime class name, so a client reaches the service only under that same
        // name.
        return serve(service.getClass().getName(), service);
    }

    @Override
    public synchronized Server serve(String name, Object service) {
        // Serving a second object under the same name replaces the first.
        services.put(name, service);
        if (binder == null) {
            binder = new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    if (code != MessengerCore.TRANSACTION_CALL) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    // Runs on a binder thread; MessengerCore.answer puts service and method errors
                    // into the Response, so they are not thrown here.
                    core.answer(services, Request.CREATOR.createFromParcel(data)).writeToParcel(reply, 0);
                    return true;
                }
            };
            registry.set(binder);
        }
        return this;
    }

    @Override
    public void release() {
        // The binder stays registered, so calls made after release are answered with the
        // no-service code.
        services.clear();
    }
}
