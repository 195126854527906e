/*
 * Both serve forms return a Server, so registrations can chain, e.g. serve(a).serve(name, b).
 */
package com.qihoo.messenger;

/**
 * Offers services to clients: by their class names, or under a given name.
 */
public interface Server {
    Server serve(Object service);

    Server serve(String name, Object service);

    void release();
}
