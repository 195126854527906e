/*
 * Both calls receive the declared Type along with the value, so a conversion can depend on the
 * parameter or return type rather than the value's runtime class.
 */
package com.qihoo.messenger;

import java.lang.reflect.Type;

/**
 * Turns call arguments and results into values a Parcel carries, and back into the declared type.
 */
public interface MessengerCodec {
    Object encode(Object value, Type type);

    Object decode(Object value, Type type);
}
