/*
 * Describes one remote method by its name and a comma-joined list of parameter type names, which
 * together identify it in a Request. It also calls the method on a service and unwraps the
 * exception thrown inside.
 */
package lannotec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One method of a remote interface: its name and signature (the parameter type names), which a
 * request carries, and how to call it on a service.
 */
public class MessengerMethod {
    public final Method method;
    public final String name;
    public final String signature;

    public MessengerMethod(Method method) {
        this.method = method;
        this.name = method.getName();
        this.signature = signatureOf(method.getParameterTypes());
    }

    /**
     * Uses Class.getName: (int, String) gives "int,java.lang.String", an array gives its binary
     * name, and no parameters give "".
     */
    public static String signatureOf(Class<?>[] types) {
        StringBuilder signature = new StringBuilder();
        for (Class<?> type : types) {
            if (signature.length() > 0) {
                signature.append(',');
            }
            signature.append(type.getName());
        }
        return signature.toString();
    }

    /** Calls the method on target; what the method throws is rethrown as it is. */
    public Object invoke(Object target, Object[] args) throws Throwable {
        try {
            // Done on every call so that public methods of non-public classes can also be invoked.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Only exceptions from inside the method are unwrapped; access and argument errors
            // from invoke propagate as they are.
            throw e.getCause();
        }
    }
}
