/*
 * Process-wide static slots that other code fills in at start-up. The animation ids keep the int
 * default 0 until they are set, which AppStartTest expects when running standalone.
 */
package lannotec;

import android.app.Application;
import android.content.Context;

/**
 * What the plug-in keeps for the process: its Application and context, and the transition
 * animations looked up in the host.
 */
public final class PluginGlobals {
    public static Application application;
    public static Context context;
    public static int openEnterAnim;
    public static int openExitAnim;
    public static int closeEnterAnim;
    public static int closeExitAnim;
}
