package com.qihoo.browser;

import android.app.Application;
import android.content.Context;

import com.qihoo360.replugin.RePlugin;

import java.lang.reflect.Method;

/**
 * STAND-IN for the host browser's Application, which loads plug-ins through its framework. Once
 * up, it says so to the framework and loads the plug-in's Application the way the framework
 * does: an instance of the class the plug-in names, attached to a context, then onCreate.
 */
public class HostApplication extends Application {
    static final String PLUGIN_APPLICATION = "com.qh.mse.freevideo.VideoCloudApplication";

    private Application plugin;

    @Override
    public void onCreate() {
        super.onCreate();
        RePlugin.onHostReady(this);
        try {
            plugin = (Application) Class.forName(PLUGIN_APPLICATION).getDeclaredConstructor().newInstance();
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(plugin, getBaseContext());
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the plug-in " + PLUGIN_APPLICATION, e);
        }
        plugin.onCreate();
    }

    public Application getPlugin() {
        return plugin;
    }
}
