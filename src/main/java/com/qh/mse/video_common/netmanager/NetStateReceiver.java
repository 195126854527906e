/*
 * Delivers connectivity broadcasts to subscribers by reflection. Callers find an object's
 * annotated methods with findSubscriber and store them in subscribers under that object. onReceive
 * calls every listed method with the type NetworkUtils reports at that moment, not reading the
 * intent.
 */
package com.qh.mse.video_common.netmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lannotec.NetChangeEvent;
import lannotec.NetworkUtils;

/**
 * Tells each subscriber's @NetChangeEvent methods the network type ("WIFI", "MOBILE", "NONE" or
 * "AUTO") whenever connectivity changes.
 */
public class NetStateReceiver extends BroadcastReceiver {
    public List<Method> subscriber;
    public Map<Object, List<Method>> subscribers = new HashMap<>();

    /** The object's public methods marked @NetChangeEvent. */
    public static List<Method> findSubscriber(Object object) {
        List<Method> methods = new ArrayList<>();
        // getMethods returns public methods only, inherited ones included, so a non-public
        // annotated method is never found.
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(NetChangeEvent.class)) {
                methods.add(method);
            }
        }
        return methods;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = NetworkUtils.getNetworkType();
        // Iterates a copy, so a subscriber added or removed during a callback does not break the
        // loop.
        for (Map.Entry<Object, List<Method>> entry : new HashMap<>(subscribers).entrySet()) {
            for (Method method : entry.getValue()) {
                try {
                    // Called with one String argument; a method with another signature throws, and
                    // the catch logs it and moves on.
                    method.invoke(entry.getKey(), type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
