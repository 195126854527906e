/*
 * A single extension function. It takes jClass from the KClass and, when that is primitive, looks
 * up the boxed class by the primitive's name. The when covers all nine names Class.isPrimitive
 * accepts, void included, so its else branch is never reached for a primitive.
 */
package lannotec

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import java.lang.Boolean as JBoolean
import java.lang.Byte as JByte
import java.lang.Character as JCharacter
import java.lang.Double as JDouble
import java.lang.Float as JFloat
import java.lang.Integer as JInteger
import java.lang.Long as JLong
import java.lang.Short as JShort
import java.lang.Void as JVoid

/**
 * Returns the Java [Class] for this [KClass], using the wrapper class for primitive types.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaObjectType(): Class<T> {
    // Throws ClassCastException if the KClass is not a ClassBasedDeclarationContainer.
    val kotlin = (this as ClassBasedDeclarationContainer).jClass
    // Only the nine primitive classes pass isPrimitive; arrays such as IntArray::class (int[])
    // return here unchanged.
    if (!kotlin.isPrimitive)
        return kotlin as Class<T>

    // Example: Int::class maps to primitive int and is returned as java.lang.Integer.
    return (when (kotlin.name) {
        "boolean" -> JBoolean::class.java
        "char" -> JCharacter::class.java
        "byte" -> JByte::class.java
        "short" -> JShort::class.java
        "int" -> JInteger::class.java
        "float" -> JFloat::class.java
        "long" -> JLong::class.java
        "double" -> JDouble::class.java
        "void" -> JVoid::class.java
        else -> kotlin
    } as Class<T>)
}
