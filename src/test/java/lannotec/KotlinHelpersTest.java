/*
 * Checks two Kotlin helpers as called from Java: copying a collection into a new object array or
 * into a given typed array, and mapping a Kotlin class to its Java wrapper type.
 */
package lannotec;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import static org.junit.Assert.*;

public class KotlinHelpersTest {

    @Test
    public void collectionsBecomeArrays() {
        List<String> list = Arrays.asList("a", "b", "c");
        assertArrayEquals(new Object[]{"a", "b", "c"}, CollectionToArrayKt.toObjectArray(list));
        assertEquals(0, CollectionToArrayKt.toObjectArray(Collections.emptyList()).length);

        // This array has room for all three elements, so it is filled in place: the three items,
        // then null in the next slot, while the last slot keeps its old value.
        String[] roomy = {"x", "x", "x", "x", "x"};
        Object[] same = CollectionToArrayKt.toTypedArray(list, roomy);
        assertSame(roomy, same);
        assertArrayEquals(new Object[]{"a", "b", "c", null, "x"}, same);

        // An array that is too small gives a new one of the same runtime type, String[], sized to
        // the list.
        Object[] grown = CollectionToArrayKt.toTypedArray(list, new String[1]);
        assertEquals(String[].class, grown.getClass());
        assertArrayEquals(new Object[]{"a", "b", "c"}, grown);
    }

    @Test
    public void primitiveClassesMapToTheirWrappers() {
        assertEquals(Integer.class, ClassMappingKt.toJavaObjectType(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(Boolean.class, ClassMappingKt.toJavaObjectType(JvmClassMappingKt.getKotlinClass(boolean.class)));
        // A class that is not primitive maps to itself.
        assertEquals(String.class, ClassMappingKt.toJavaObjectType(JvmClassMappingKt.getKotlinClass(String.class)));
    }
}
