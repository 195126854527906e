package com.qihoo.messenger.replugin.utils;

import android.content.Context;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the plug-in framework's global binder registry, which only the host has: an
 * in-process map by name, so servers and clients find each other within this process.
 */
public class ReMessengerUtil {
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    public static String getPluginName() {
        return "freevideo";
    }

    public static IBinder getGlobalBinder(String name) {
        return binders.get(name);
    }

    public static void registerGlobalBinder(String name, IBinder binder) {
        binders.put(name, binder);
    }

    /** The framework would load the plug-in so that it can publish its binder; all run here. */
    public static Context fetchContext(String plugin) {
        return null;
    }
}
