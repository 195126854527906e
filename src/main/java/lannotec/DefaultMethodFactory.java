/*
 * Builds a plain MessengerMethod for each reflective method it is given.
 */
package lannotec;

import com.qihoo.messenger.MessengerMethodFactory;

import java.lang.reflect.Method;

public class DefaultMethodFactory implements MessengerMethodFactory {
    @Override
    public MessengerMethod build(Method method) {
        return new MessengerMethod(method);
    }
}
