/*
 * Robolectric tests of native-library loading. The first test initialises the SDK against the stub
 * server and waits for the beacon reporting that the tools plug-in is installed but its library
 * did not load, then checks each reported field against the state on disk and in memory. The
 * second test lowers the reported API level and checks that LocalSoLoadManager.init with a null
 * context throws nothing on any thread.
 */
package com.qihoo.livecloud;

import com.qh.mse.freevideo.Pages;
import android.os.Build;

import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;
import com.qihoo.livecloud.tools.Stats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SoLoadTest {

    @Test
    public void missingLibraryFetchesTheToolsPluginWhoseLoadFailsAndIsReported() throws Exception {
        final StubServer server = Pages.server();
        Servers.initSdk(RuntimeEnvironment.getApplication(), "free_video");
        // The check polls the server with a zero wait, and the loop ends once a beacon with fkey
        // pluinDownloadAndLoadSo has been received.
        assertTrue(Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() throws InterruptedException {
                return server.awaitBeacon("fkey", "pluinDownloadAndLoadSo", 0) != null;
            }
        }));
        // This is fetched again after the wait succeeded, so it is non-null here.
        Map<String, String> report = server.awaitBeacon("fkey", "pluinDownloadAndLoadSo", 0);
        assertEquals("debug", report.get("ty"));
        assertEquals("soload", report.get("sub"));
        assertEquals("405", report.get("st"));
        assertEquals("-3", report.get("stt"));
        assertEquals("1", report.get("isInstall"));
        assertEquals(Stats.getVersion(), report.get("pluginver"));
        assertEquals("free_video", report.get("bid"));
        // The reported libmd5 must be the hash of the file actually present in the tools plug-in
        // directory, so the beacon describes the installed copy.
        File library = new File(PluginDownloadHelper.getPluginDir("tools"), "libtranscore.so");
        assertEquals(MD5.encryptMD5(library), report.get("libmd5"));
        // The plug-in counts as installed, but neither the plug-in nor Stats sees the library as
        // loaded, which matches the failure the beacon reported.
        QHVCToolsPlugin tools = QHVCToolsPlugin.getInstance();
        assertTrue(tools.isPluginInstalled());
        assertFalse(tools.isPluginLoaded());
        assertFalse(Stats.isSoLoaded());
    }

    @Test
    public void apkScanWithoutAContextEndsWithoutCrashingBelowApi21() throws Exception {
        // Collects exceptions thrown on any thread, including background work that init may start,
        // so a crash off the test thread still fails the test.
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                uncaught.add(e);
            }
        });
        // Makes the code see API 19 so the below-21 path is taken; the finally block sets the
        // level to 35 even if init throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            new LocalSoLoadManager().init(null);
            // Waits up to 30 × 100 ms = 3 s for background failures, and stops early once one is
            // caught.
            for (int i = 0; i < 30 && uncaught.isEmpty(); i++) {
                Thread.sleep(100);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Comparing the list's string form, rather than calling isEmpty, puts the text of any
        // caught throwable into the failure message.
        assertEquals("[]", uncaught.toString());
    }
}
