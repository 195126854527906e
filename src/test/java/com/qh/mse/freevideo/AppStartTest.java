/*
 * Runs the plug-in standalone under Robolectric and checks start-up. The application must fill
 * PluginGlobals, send the analytics init log, configure the video SDK and enable OkHttp. Glide
 * must use the custom request manager, and no host transitions may be loaded. After onTerminate, a
 * switch to Wi-Fi must no longer reach the SDK's network type.
 */
package com.qh.mse.freevideo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bumptech.glide.Glide;
import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo360.replugin.RePlugin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import lannotec.CustomRequestManager;
import lannotec.ManagerSingleton;
import lannotec.PluginGlobals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Pages.server gives the stub server the pages request against.
        Pages.server();
    }

    @Test
    public void pluginStartSetsTheGlobalsAnalyticsImagesAndSdkAndTerminateStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VideoCloudApplication);
        // No host is initialised, so the plug-in runs as its own application.
        assertFalse(RePlugin.isHostInitialized());
        assertSame(app, PluginGlobals.application);
        assertSame(app, PluginGlobals.context);
        assertEquals("init YOUR_QDAS_APP_KEY", ShadowLog.getLogsForTag("Qdas").get(0).msg);

        QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
        assertEquals("free_video", config.getBusinessId());
        assertEquals("7.1.0", config.getAppVersion());
        assertTrue(config.getDebugUtils().isWriteLogs());
        assertTrue(Logger.LOG_ENABLE);
        assertTrue(ManagerSingleton.isOkHttpEnabled());
        FreeVideoActivity activity = Robolectric.buildActivity(FreeVideoActivity.class).setup().get();
        assertTrue(Glide.with(activity) instanceof CustomRequestManager);
        assertEquals("standalone, no host transitions are loaded", 0, PluginGlobals.openEnterAnim);
        activity.finish();
        // With the animation ids at 0, finish leaves no pending transition.
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        app.onTerminate();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches the shadowed network to a connected Wi-Fi and broadcasts the change, which a
        // receiver still registered would pass to the SDK.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the main looper deliver the broadcast before the SDK's type is read.
        Pages.idleFor(10);
        assertEquals("the SDK no longer follows the network", "mobile", config.getNetworkType());
    }
}
