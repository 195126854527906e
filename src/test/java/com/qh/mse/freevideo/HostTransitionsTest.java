/*
 * Checks under the host application that the plug-in's transition animations are unset until the
 * first activity is created. After that they are held in PluginGlobals and applied as the pending
 * transition by both startActivity and finish. The stub server starts first because creating the
 * activity requests the page's data.
 */
package com.qh.mse.freevideo;

import android.app.Application;
import android.content.Intent;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qihoo.browser.HostApplication;
import com.qihoo360.replugin.RePlugin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import lannotec.HostApplicationHolder;
import lannotec.PluginGlobals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostTransitionsTest {

    @BeforeClass
    public static void server() throws Exception {
        Pages.server();
    }

    @Test
    public void underTheHostTheFirstStartLoadsTheTransitionsThatStartAndFinishUse() {
        Application host = RuntimeEnvironment.getApplication();
        // Before any activity exists, the host is initialised, the holder keeps the host
        // application, the plug-in's own application object differs from it, and no enter
        // animation has been loaded yet.
        assertTrue(RePlugin.isHostInitialized());
        assertSame(host, HostApplicationHolder.get());
        assertNotSame(host, PluginGlobals.application);
        assertEquals(0, PluginGlobals.openEnterAnim);

        // Creating the first activity is what fills all four animation ids.
        FreeVideoActivity activity = Robolectric.buildActivity(FreeVideoActivity.class).setup().get();
        assertEquals(R.anim.activity_open_enter, PluginGlobals.openEnterAnim);
        assertEquals(R.anim.activity_open_exit, PluginGlobals.openExitAnim);
        assertEquals(R.anim.activity_close_enter, PluginGlobals.closeEnterAnim);
        assertEquals(R.anim.activity_close_exit, PluginGlobals.closeExitAnim);

        ShadowActivity shadow = shadowOf(activity);
        // The shadow keeps only the most recent pending-transition pair, so each pair is checked
        // right after the call that sets it; finish replaces the pair that startActivity set.
        activity.startActivity(new Intent(activity, FreeVideoActivity.class));
        assertEquals(R.anim.activity_open_enter, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.activity_open_exit, shadow.getPendingTransitionExitAnimationResourceId());
        activity.finish();
        assertEquals(R.anim.activity_close_enter, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.activity_close_exit, shadow.getPendingTransitionExitAnimationResourceId());
    }
}
