/*
 * Identity codec: encode and decode both return the given object and ignore type; CodecDelegate
 * extends it unchanged.
 */
package com.qihoo.messenger.internal;

import com.qihoo.messenger.MessengerCodec;

import java.lang.reflect.Type;

/**
 * Sends Parcel-safe values as they are, and takes them back as they come.
 */
public class DefaultMessengerCodec implements MessengerCodec {

    @Override
    public Object encode(Object value, Type type) {
        return value;
    }

    @Override
    public Object decode(Object value, Type type) {
        return value;
    }
}
