/*
 * Fluent builder for Messenger: create, then set codec, methodFactory and registry in any order,
 * then call asClient or asServer. Both calls return the same kind of Messenger and differ only in
 * the interface type. The registry is required. A missing codec or method factory falls back to
 * DefaultMessengerCodec or DefaultMethodFactory.
 */
package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;
import com.qihoo.messenger.internal.DefaultMessengerCodec;

import lannotec.DefaultMethodFactory;

@Keep
public final class MessengerBuilder {
    private MessengerCodec codec;
    private MessengerMethodFactory methodFactory;
    private ChannelRegistry registry;

    private MessengerBuilder() {
    }

    private Messenger build() {
        wrapperParameters();
        return new Messenger(this.codec, this.registry, this.methodFactory);
    }

    public static MessengerBuilder create() {
        return new MessengerBuilder();
    }

    /**
     * The codec default is filled in before the registry check. The method factory default is
     * reached only when a registry is set, which is the only case that gets past the throw.
     */
    private void wrapperParameters() {
        if (this.codec == null) {
            this.codec = new DefaultMessengerCodec();
        }
        if (this.registry == null) {
            throw new IllegalArgumentException("ChannelRegistry must set!");
        } else if (this.methodFactory == null) {
            this.methodFactory = new DefaultMethodFactory();
        }
    }

    /**
     * Every call builds a new Messenger. Defaults filled in by an earlier build stay in the
     * builder's fields.
     */
    public final Client asClient() {
        return build();
    }

    public final Server asServer() {
        return build();
    }

    public final MessengerBuilder codec(MessengerCodec messengerCodec) {
        this.codec = messengerCodec;
        return this;
    }

    public final MessengerBuilder methodFactory(MessengerMethodFactory factory) {
        this.methodFactory = factory;
        return this;
    }

    public final MessengerBuilder registry(ChannelRegistry channelRegistry) {
        this.registry = channelRegistry;
        return this;
    }
}
