/*
 * A single facade that implements both Client and Server over one MessengerCore, built from the
 * codec, method factory and channel registry given by MessengerBuilder. of validates the requested
 * interface before handing it to the client side. serve(Object) registers one service under the
 * name of its class, of each superclass and of each interface. Interface check failures are raised
 * only while S_DEBUG is set.
 */
package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

import lannotec.InterfaceCheckException;
import lannotec.MessengerClient;
import lannotec.MessengerCore;
import lannotec.MessengerServer;

@Keep
public class Messenger implements Client, Server {
    public static final String TAG = "Messenger";
    /**
     * Mutable global switch: it turns swallowed interface check failures into exceptions and also
     * gates the debug logging in ReMessenger.
     */
    public static boolean S_DEBUG = false;

    private final Client client;
    private final Server server;

    Messenger(MessengerCodec codec, ChannelRegistry registry, MessengerMethodFactory methodFactory) {
        MessengerCore invocationHandler = new MessengerCore(codec, methodFactory);
        this.client = new MessengerClient(invocationHandler, registry);
        this.server = new MessengerServer(invocationHandler, registry);
    }

    /**
     * InterfaceCheckException is rethrown without a throws clause, so it is unchecked. Outside
     * debug mode a failed check is dropped, and the call goes on.
     */
    private void checkInterfaceIntegrity(Class cls, boolean strict) {
        try {
            MessengerCore.checkInterface(cls, strict);
        } catch (InterfaceCheckException e) {
            if (S_DEBUG) {
                throw e;
            }
        }
    }

    /**
     * Walks up the type hierarchy and stops at null or Object. For example, Impl extends Base
     * implements Api registers "Impl", then "Base", then "Api" and any interfaces Api extends. An
     * interface reached twice is served again under the same name.
     */
    private void serveInherited(Class cls, Object service) {
        if (cls == null || cls == Object.class) {
            return;
        }
        serve(cls.getName(), service);
        serveInherited(cls.getSuperclass(), service);
        for (Class anInterface : cls.getInterfaces()) {
            serveInherited(anInterface, service);
        }
    }

    public <T> T of(Class<T> cls) {
        checkInterfaceIntegrity(cls, true);
        return this.client.of(cls);
    }

    public <T> T of(String name, Class<T> cls) {
        checkInterfaceIntegrity(cls, true);
        return this.client.of(name, cls);
    }

    /**
     * Only the server side is released; client proxies already returned are left alone.
     */
    public void release() {
        this.server.release();
    }

    /**
     * The service must not be null, because getClass is called on it.
     */
    public Server serve(Object service) {
        serveInherited(service.getClass(), service);
        return this;
    }

    public Server serve(String name, Object service) {
        this.server.serve(name, service);
        return this;
    }
}
