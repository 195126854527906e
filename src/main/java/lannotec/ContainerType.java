/*
 * Ties each numeric container type id to a view class and a sequential index, copied into classMap
 * and indexMap for lookups such as ContainerFactory's.
 */
package lannotec;

import com.qh.mse.freevideo.view.ContainerBase;
import com.qh.mse.freevideo.view.impl.VideoContainer;
import com.qh.mse.freevideo.view.impl.VideoFooterView;

import java.util.HashMap;

public enum ContainerType {
    CT0(66125824, ContainerBase.class),
    CT0_1(65536001, VideoFooterView.class),
    CT1(66125825, VideoContainer.class);

    public static final HashMap<Integer, Class<?>> classMap = new HashMap<>();
    public static final HashMap<Integer, Integer> indexMap = new HashMap<>();
    public static final Marker marker = new Marker((byte) 0);

    public final int typeId;
    public final Class<?> viewClass;
    public final int index;

    public static final class Marker {
        private Marker() {
        }

        public Marker(byte b) {
            this();
        }
    }

    static {
        // This block must follow the map declarations, because static initializers run top to
        // bottom and an earlier block would find the maps still null.
        ContainerType[] types = values();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < types.length; i++) {
            ContainerType type = types[i];
            classMap.put(type.typeId, type.viewClass);
            indexMap.put(type.typeId, type.index);
        }
    }

    ContainerType(int typeId, Class<?> viewClass) {
        this.typeId = typeId;
        this.viewClass = viewClass;
        // Constants are constructed in declaration order, so with the counter at its initial 0,
        // CT0, CT0_1 and CT1 get indexes 0, 1 and 2.
        this.index = OrdinalCounter.counter++;
    }
}
