package lannotec

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Returns the Java [Class] for this [KClass], using the wrapper class for primitive types.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaObjectType(): Class<T> {
    // Throws ClassCastException if the KClass is not a ClassBasedDeclarationContainer.
    val kotlin = (this as ClassBasedDeclarationContainer).jClass
    if (!kotlin.isPrimitive)
        return kotlin as Class<T>

    // Example: Int::class maps to primitive int and is returned as java.lang.Integer.
    return (when (kotlin.name) {
        "boolean" -> java.lang.Boolean::class.java
        "char" -> java.lang.Character::class.java
        "byte" -> java.lang.Byte::class.java
        "short" -> java.lang.Short::class.java
        "int" -> java.lang.Integer::class.java
        "float" -> java.lang.Float::class.java
        "long" -> java.lang.Long::class.java
        "double" -> java.lang.Double::class.java
        "void" -> java.lang.Void::class.java
        else -> kotlin
    } as Class<T>)
}
