package com.qihoo360.replugin;

import android.app.Application;
import android.content.Context;

/**
 * STAND-IN for the plug-in framework's entry point, which only the host browser has. The host
 * (here the host example's Application) says when it is up; until then the plug-in runs
 * standalone: isHostInitialized() is false and the host context is the running application.
 */
public class RePlugin {
    private static Application host;

    /** Called by the host once it has loaded the plug-in framework. */
    public static void onHostReady(Application hostApplication) {
        host = hostApplication;
    }

    public static boolean isHostInitialized() {
        return host != null;
    }

    public static Context getHostContext() {
        if (host != null) {
            return host;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
