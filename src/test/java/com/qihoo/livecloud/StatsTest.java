/*
 * Checks stats beacons end to end against the stub server. The SDK is initialised and the test
 * waits for the cloud-config callback. It then sends an error report and a common stat and reads
 * the query fields the server received. Loading a second config for another app id is expected to
 * switch stats off, so a later beacon never arrives.
 */
package com.qihoo.livecloud;

import com.qh.mse.freevideo.Pages;
import android.content.Context;

import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.SoErrorReport;
import com.qihoo.livecloud.tools.Stats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void beaconsArriveWithTheirFieldsUnlessTheConfigSaysNoStats() throws Exception {
        StubServer server = Pages.server();
        Context context = RuntimeEnvironment.getApplication();
        // Released once per finished config load. The callback is added before init so the first
        // load cannot finish unseen, and the same semaphore also counts the second load.
        final Semaphore loaded = new Semaphore(0);
        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                loaded.release();
            }
        });
        Servers.initSdk(context, "free_video");
        assertTrue(loaded.tryAcquire(20, TimeUnit.SECONDS));

        // The extra map value contains a space, which must survive encoding: the server reads it
        // back as x y.
        SoErrorReport.report("statsTest", 7, true, false, Collections.singletonMap("extra", "x y"));
        Map<String, String> report = server.awaitBeacon("fkey", "statsTest", 10000);
        assertEquals("stats.vc.example", report.get("host"));
        assertEquals("/vc.gif", report.get("path"));
        assertEquals("debug", report.get("ty"));
        assertEquals("7", report.get("stt"));
        assertEquals("1", report.get("relink"));
        assertEquals("x y", report.get("extra"));
        assertEquals("tools", report.get("module"));
        // sdk_ver, ver, mid and uid come from Stats and from the values Servers.initSdk passed at
        // init.
        assertEquals(Stats.getVersion(), report.get("sdk_ver"));
        assertEquals("7.1.0", report.get("ver"));
        assertEquals("mid", report.get("mid"));
        assertEquals("uid", report.get("uid"));

        // The last argument is a raw query fragment starting with &; the server parses it into its
        // own plugin_time field.
        Stats.notifyCommonStat("session-1", "plugin", 404, 0, "&plugin_time=12");
        Map<String, String> common = server.awaitBeacon("sid", "session-1", 10000);
        assertEquals("common", common.get("ty"));
        assertEquals("404", common.get("st"));
        assertEquals("12", common.get("plugin_time"));

        // Loads the config for another app id, which the test expects to disable stats.
        CloudControlManager.getInstance().loadConfig(context, "mid", "quiet_app", "2.2.0.1", null);
        assertTrue(loaded.tryAcquire(20, TimeUnit.SECONDS));
        Stats.notifyCommonStat("session-2", "plugin", 404, 0, "");
        // The 2000 ms wait keeps the negative check short; null means no beacon with sid session-2
        // arrived in that time.
        assertNull(server.awaitBeacon("sid", "session-2", 2000));
    }
}
