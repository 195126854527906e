/*
 * Reaches the host's Application through RePlugin's host context, with no state of its own.
 */
package lannotec;

import android.app.Application;

import com.qihoo360.replugin.RePlugin;

/**
 * The host's Application, which the plug-in hands its activity callbacks to once the host is up.
 */
public final class HostApplicationHolder {
    public static Application get() {
        // Each call asks RePlugin afresh and casts the application context to Application.
        return (Application) RePlugin.getHostContext().getApplicationContext();
    }
}
