/*
 * Turns a proxied call into a Request and a Response back into a value, and on the server finds
 * and runs the method a Request names. Client and server share one codec: each argument and result
 * is encoded with its declared type on one side and decoded on the other. MessengerMethod objects
 * are cached per reflective Method, so the factory normally runs once per method. checkInterface
 * rejects types that are not interfaces and, when strict, signatures a Parcel cannot carry.
 */
package lannotec;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.qihoo.messenger.MessengerCodec;
import com.qihoo.messenger.MessengerMethodFactory;
import com.qihoo.messenger.internal.call.Request;
import com.qihoo.messenger.internal.call.Response;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What client and server share: the interface check, the method cache, and how a call becomes a
 * Request and a Response. Response codes: 0 done, 1 no such service, 2 no such method, 3 the
 * method threw.
 */
public class MessengerCore {
    /**
     * Client and server must use the same code; the server passes any other code to Binder's
     * default handling.
     */
    public static final int TRANSACTION_CALL = IBinder.FIRST_CALL_TRANSACTION;
    public static final int CODE_OK = 0;
    public static final int CODE_NO_SERVICE = 1;
    public static final int CODE_NO_METHOD = 2;
    public static final int CODE_FAILED = 3;
    /**
     * The key under which the result travels in the Response's data map.
     */
    private static final String RESULT = "result";

    private final MessengerCodec codec;
    private final MessengerMethodFactory methodFactory;
    /**
     * Keyed by the reflective Method, so an interface method and its implementing method are
     * cached apart.
     */
    private final Map<Method, MessengerMethod> methods = new ConcurrentHashMap<>();

    public MessengerCore(MessengerCodec codec, MessengerMethodFactory methodFactory) {
        this.codec = codec;
        this.methodFactory = methodFactory;
    }

    /**
     * Only interfaces can be called remotely; strictly, every parameter and result must also be a
     * type a Parcel carries.
     */
    public static void checkInterface(Class cls, boolean strict) {
        // A null class also lands here, and the message then reads "null is not an interface".
        if (cls == null || !cls.isInterface()) {
            throw new InterfaceCheckException(cls + " is not an interface");
        }
        if (!strict) {
            return;
        }
        // getMethods includes inherited public methods, so a super-interface is checked as well.
        for (Method method : cls.getMethods()) {
            for (Class<?> type : method.getParameterTypes()) {
                if (!isParcelable(type)) {
                    throw new InterfaceCheckException(method + ": parameter type " + type.getName() + " cannot be sent");
                }
            }
            if (method.getReturnType() != void.class && !isParcelable(method.getReturnType())) {
                throw new InterfaceCheckException(method + ": result type " + method.getReturnType().getName() + " cannot be sent");
            }
        }
    }

    /**
     * Arrays are checked by their component type, so int[][] passes through int. List and Map pass
     * only as the declared types themselves, so an ArrayList parameter fails.
     */
    private static boolean isParcelable(Class<?> type) {
        if (type.isArray()) {
            return isParcelable(type.getComponentType());
        }
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || CharSequence.class.isAssignableFrom(type)
                || Parcelable.class.isAssignableFrom(type) || type == Bundle.class
                || type == List.class || type == Map.class;
    }

    public MessengerMethod method(Method method) {
        MessengerMethod built = methods.get(method);
        if (built == null) {
            built = methodFactory.build(method);
            methods.put(method, built);
        }
        return built;
    }

    public Request request(String module, Method method, Object[] args) {
        MessengerMethod built = method(method);
        Class<?>[] types = method.getParameterTypes();
        // A method without parameters may be invoked with null args, which becomes an empty array.
        Object[] encoded = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < encoded.length; i++) {
            // The raw parameter class is used here, while answer decodes with the generic type.
            encoded[i] = codec.encode(args[i], types[i]);
        }
        return new Request(module, built.name, encoded, built.signature, (byte) 0);
    }

    /** The call's result, or the server's error thrown as a RemoteCallException. */
    public Object result(Response response, Method method) {
        if (response.code != CODE_OK) {
            throw new RemoteCallException(response.code, response.getError());
        }
        // A Response with no data decodes from null.
        Object value = response.data == null ? null : response.data.get(RESULT);
        return codec.decode(value, method.getGenericReturnType());
    }

    /** Runs a request on the service it names and answers with its result or error. */
    public Response answer(Map<String, Object> services, Request request) {
        Response.Builder response = new Response.Builder();
        // Services are looked up by the exact name the client used.
        Object service = services.get(request.module);
        if (service == null) {
            response.code = CODE_NO_SERVICE;
            response.error = "no service " + request.module;
            return response.build();
        }
        Method target = null;
        // Overloads share a name, so the parameter signature must match too; the first match found
        // wins.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(request.method)
                    && MessengerMethod.signatureOf(method.getParameterTypes()).equals(request.signature)) {
                target = method;
                break;
            }
        }
        if (target == null) {
            response.code = CODE_NO_METHOD;
            response.error = "no method " + request.method + "(" + request.signature + ") in " + request.module;
            return response.build();
        }
        Class<?>[] types = target.getParameterTypes();
        Object[] args = new Object[types.length];
        // Bounded by both lengths: a short request leaves the trailing parameters null, and extra
        // arguments are ignored. Decoding runs outside the try, so a codec failure escapes answer
        // instead of becoming CODE_FAILED.
        for (int i = 0; i < args.length && i < request.args.length; i++) {
            args[i] = codec.decode(request.args[i], target.getGenericParameterTypes()[i]);
        }
        try {
            // A null reaching a primitive parameter makes invoke throw, which the catch below
            // turns into CODE_FAILED.
            Object result = method(target).invoke(service, args);
            response.code = CODE_OK;
            response.data = Collections.singletonMap(RESULT, codec.encode(result, target.getGenericReturnType()));
        } catch (Throwable t) {
            response.code = CODE_FAILED;
            // The error text is the throwable's toString, which is its class name followed by its
            // message.
            response.error = t.toString();
        }
        return response.build();
    }
}
