/*
 * Wraps another codec and passes every encode and decode call through unchanged, with the same
 * value and type. A subclass can override one direction and keep the other.
 */
package lannotec;

import com.qihoo.messenger.MessengerCodec;

import java.lang.reflect.Type;

/**
 * A codec that forwards to its delegate.
 */
public class DelegatingMessengerCodec implements MessengerCodec {
    private final MessengerCodec delegate;

    public DelegatingMessengerCodec(MessengerCodec delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object encode(Object value, Type type) {
        return delegate.encode(value, type);
    }

    @Override
    public Object decode(Object value, Type type) {
        return delegate.decode(value, type);
    }
}
