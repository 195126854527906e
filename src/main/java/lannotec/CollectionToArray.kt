/*
 * Copies a collection's elements into an array, trusting the iterator rather than the reported
 * size, so a collection that shrinks or grows during the copy still yields exactly the elements
 * read. toObjectArray always builds an Object array. toTypedArray keeps the runtime component type
 * of the caller's array and may fill that array in place. Both start from the reported size, grow
 * by about half when more elements turn up, and trim or mark the end when fewer do.
 */
package lannotec

/**
 * Shared by every empty result; a zero-length array has no element that can be changed.
 */
private val EMPTY: Array<Any?> = arrayOfNulls(0)

/**
 * Returns an array which wraps the specified [collection] elements.
 */
@PublishedApi
internal fun toObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // An empty collection gets the shared empty array, and its iterator is never created.
    if (size == 0) return EMPTY
    val it = collection.iterator()
    // The size may be stale if the collection changes, so the iterator decides the real element
    // count.
    if (!it.hasNext()) return EMPTY
    var index = 0
    // Sized to the reported count; the loop below corrects it in either direction.
    var array = arrayOfNulls<Any>(size)
    while (true) {
        array[index++] = it.next()
        // When the array is full, it is returned only if the iterator is also done; otherwise it
        // grows and the loop goes on.
        if (index >= array.size) {
            if (!it.hasNext())
                return array
            // Grows by about 1.5x, e.g. index 10 gives (31 ushr 1) = 15. If 3 * index + 1
            // overflows, newSize is not above index and the length is capped at Int.MAX_VALUE - 2.
            val newSize = (3 * index + 1).ushr(1)
            val newLength = when {
                newSize > index -> newSize
                index >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                else -> Int.MAX_VALUE - 2
            }
            // copyOf pads the new slots with null; the loop overwrites them or trims them off.
            array = array.copyOf(newLength)
        } else if (!it.hasNext()) {
            // Fewer elements than size: trimmed to the count actually read.
            return array.copyOf(index)
        }
    }
}

/**
 * Copies the elements of [collection] into an array with the same runtime type as [array].
 * If the given [array] has enough space, it is used for constructing the result.
 */
@PublishedApi
internal fun toTypedArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    // A null array fails at once, even when the collection is empty.
    if (array == null) throw NullPointerException()
    val size = collection.size
    // An empty collection returns the caller's own array, never a new one.
    if (size == 0) {
        if (array.isNotEmpty()) {
            // When the given array is reused, a null at index 0 marks that nothing was copied.
            array[0] = null
        }
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    var index = 0
    // The caller's array is reused when it is large enough. Otherwise a new array with the same
    // component type is created.
    var iterResult = if (size <= array.size) {
        array
    } else {
        // Reflection keeps the element type: a String array yields a new String array with size
        // slots. Storing an element of another type then throws ArrayStoreException.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    while (true) {
        iterResult[index++] = it.next()
        // For example, with a five-slot array and three elements, index 3 is below 5 and the
        // iterator is done, so slot 3 gets null. With exactly three slots the array is returned
        // full, with no null.
        if (index >= iterResult.size) {
            if (!it.hasNext())
                return iterResult
            // For example, index 4 gives (13 ushr 1) = 6 slots.
            val newSize = (3 * index + 1).ushr(1)
            val newLength = when {
                newSize > index -> newSize
                index >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                else -> Int.MAX_VALUE - 2
            }
            // copyOf keeps the runtime component type, so a grown array is still of the caller's
            // type.
            iterResult = iterResult.copyOf(newLength)
        } else if (!it.hasNext()) {
            if (iterResult === array) {
                // A null after the last element marks the end; slots after it are left as they
                // were.
                array[index] = null // terminate array
                return array
            } else {
                // A newly made array is trimmed to the count read, so it carries no null marker.
                return iterResult.copyOf(index)
            }
        }
    }
}
