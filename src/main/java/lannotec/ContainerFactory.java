/*
 * Builds a container view for a type id by looking up its class in ContainerType.classMap and
 * reflectively calling its public Context constructor. Unknown ids and any construction failure
 * return null, and a failure also logs the id.
 */
package lannotec;

import android.content.Context;
import android.util.Log;

import com.qh.mse.freevideo.view.ContainerBase;

import java.lang.reflect.Constructor;

public final class ContainerFactory {
    public static ContainerBase createContainer(Context context, int typeId) {
        Class<?> clz = ContainerType.classMap.get(typeId);
        if (clz != null) {
            try {
                Constructor<?> constructor = clz.getConstructor(Context.class);
                return (ContainerBase) constructor.newInstance(context);
            } catch (Exception e) {
                Log.e("ContainerFactory", "build error:" + typeId);
                return null;
            }
        }
        return null;
    }
}
