/*
 * Walks the plugin lifecycle against the stub server. checkInstallPlugin downloads and installs a
 * plugin in the background and reports through PluginCallback. After that the tests check the
 * version, loading, validity, removal and update. Events keeps callback names in arrival order,
 * and waitFor idles until the last one matches, so tests wait for the final outcome rather than a
 * fixed time. Other tests cover joining a running install, cancelling, an MD5 mismatch and a
 * plugin the config doesn't list.
 */
package com.qihoo.livecloud;

import com.qh.mse.freevideo.Pages;
import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.plugin.core.PluginUpdateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private StubServer server;
    private Context context;

    @Before
    public void start() throws Exception {
        server = Pages.server();
        context = RuntimeEnvironment.getApplication();
        Servers.initSdk(context, "free_video");
    }

    private static class Events implements ILiveCloudPlugin.PluginCallback {
        /**
         * Synchronized because callbacks may arrive on another thread while the test reads the
         * list. onProgress records nothing, so last() is always start, cancel or a completion.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override public void onStart(Context context) { events.add("start"); }
        @Override public void onProgress(Context context, int progress) { }
        @Override public void onCancel(Context context) { events.add("cancel"); }
        @Override public void onComplete(Context context, boolean background, int result) { events.add("complete " + result); }

        /**
         * Gives "" before any callback, so waitFor can compare safely from the first poll.
         */
        String last() {
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }
    }

    private static void waitFor(final Events events, final String last) throws Exception {
        // idleUntil keeps checking for up to 20 s, and on failure the message shows every event
        // seen.
        assertTrue(events.events.toString(), Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() {
                return events.last().equals(last);
            }
        }));
    }

    @Test
    public void pluginInstallsReportsItsVersionFailsToLoadAndIsRemoved() throws Exception {
        ILiveCloudPlugin demo = new ILiveCloudPlugin("demo", "1.0.0", "1.0.0", 10L);
        assertFalse(demo.isPluginInstalled());
        // Before any install, loadPlugin reports ERROR_NOT_INSTALLED.
        assertEquals(PluginUpdateHelper.ERROR_NOT_INSTALLED, demo.loadPlugin());
        ILiveCloudPluginEx user = new ILiveCloudPluginEx("demo-user", "1.0.0", "1.0.0", 10L);
        // user depends on demo, but installing demo alone must not make user count as installed.
        user.setDependenciesPluginList(Collections.singletonList(demo));

        Events events = new Events();
        // 0 means a new install task started. A second call while it runs returns 12 and joins it,
        // even with a null callback.
        assertEquals(0, demo.checkInstallPlugin(context, events));
        assertEquals("a second request joins the running one", 12, demo.checkInstallPlugin(context, null));
        waitFor(events, "complete 0");
        assertEquals("start", events.events.get(0));
        assertTrue(demo.isPluginInstalled());
        assertEquals("1.0.0", demo.getPluginVersion());
        // The installed files are found, yet loading fails with ERROR_LOAD and the plugin is not
        // valid.
        assertEquals(PluginUpdateHelper.ERROR_LOAD, demo.loadPlugin());
        assertFalse(demo.isPluginValid());
        assertFalse("its own files are missing", user.isPluginInstalled());

        Events again = new Events();
        // Asking to install an already installed plugin still completes with 0.
        demo.checkInstallPlugin(context, again);
        waitFor(again, "complete 0");

        assertEquals(0, demo.removePlugin());
        assertFalse(demo.isPluginInstalled());
        // After removal the version reads as "", not null.
        assertEquals("", demo.getPluginVersion());

        // A plugin marked as default-installed counts as valid without loading, and
        // checkUpdatePlugin then returns 0. The mark is switched back off at the end.
        demo.setDefaultPluginInstalled(true);
        assertTrue(demo.isPluginValid());
        assertEquals(0, demo.checkUpdatePlugin(context, null));
        demo.setDefaultPluginInstalled(false);
    }

    @Test
    public void updateCheckOnTheInstalledVersionHasNothingToSwitch() throws Exception {
        ILiveCloudPlugin demo = new ILiveCloudPlugin("demo", "1.0.0", "1.0.0", 10L);
        Events events = new Events();
        demo.checkInstallPlugin(context, events);
        waitFor(events, "complete 0");
        assertEquals(0, demo.checkUpdatePlugin(context, null));
        assertEquals("1.0.0", demo.getPluginVersion());
    }

    @Test
    public void aRequestMadeAsTheRunningOneCompletesGetsItsOwnAnswer() throws Exception {
        final ILiveCloudPlugin demo = new ILiveCloudPlugin("demo", "1.0.0", "1.0.0", 10L);
        final Events late = new Events();
        final int[] joined = {-1};
        // The second request is made inside onComplete, when the first task is finishing.
        demo.checkInstallPlugin(context, new Events() {
            @Override
            public void onComplete(Context context, boolean background, int result) {
                joined[0] = demo.checkInstallPlugin(context, late);
            }
        });
        waitFor(late, "complete 0");
        // 0 rather than 12 means the request did not join the finishing task. It started a fresh
        // install that reports to late.
        assertEquals("the finished task takes no more callbacks", 0, joined[0]);
    }

    @Test
    public void cancelledInstallStopsAndLeavesNothing() throws Exception {
        ILiveCloudPlugin demo = new ILiveCloudPlugin("demo", "1.0.0", "1.0.0", 10L);
        Events events = new Events();
        demo.checkInstallPlugin(context, events);
        // Cancelled right after starting, so the events must end with "cancel" and never include a
        // successful completion.
        demo.cancelInstallOrUpdatePlugin();
        waitFor(events, "cancel");
        assertFalse(events.events.toString(), events.events.contains("complete 0"));
    }

    @Test
    public void badMd5RefusesThePluginAndUnknownOnesFail() throws Exception {
        ILiveCloudPlugin stale = new ILiveCloudPlugin("stale", "1.0.0", "1.0.0", 10L);
        Events events = new Events();
        stale.checkInstallPlugin(context, events);
        // The "stale" download fails its MD5 check. It completes with ERROR_MD5, leaves nothing
        // installed, and the beacon keyed pluginDownloadZip carries that code in stt.
        waitFor(events, "complete " + PluginUpdateHelper.ERROR_MD5);
        assertFalse(stale.isPluginInstalled());
        assertEquals(String.valueOf(PluginUpdateHelper.ERROR_MD5), server.awaitBeacon("fkey", "pluginDownloadZip", 5000).get("stt"));

        ILiveCloudPlugin unknown = new ILiveCloudPlugin("unknown", "9.9", "9.9", 1L);
        Events failed = new Events();
        unknown.checkInstallPlugin(context, failed);
        // A plugin name absent from the server config fails with ERROR_CONFIG.
        waitFor(failed, "complete " + PluginUpdateHelper.ERROR_CONFIG);
        assertFalse(unknown.isPluginInstalled());
    }
}
