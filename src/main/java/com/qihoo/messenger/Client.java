package com.qihoo.messenger;

/**
 * Gives local proxies of remote services: by the interface's name, or by a service name.
 */
public interface Client {
    <T> T of(Class<T> cls);

    <T> T of(String name, Class<T> cls);
}
