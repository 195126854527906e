/*
 * Covers SDK start-up and configuration. QHVCSdk.init takes a QHVCSdkConfig from the builder,
 * switches Logger by DebugUtils, and follows connectivity broadcasts to update the network type
 * until destroy. Further tests cover builder defaults and the options map, the test log callback
 * with live log-level updates, refused app authentication, and the native crash handler's fallback
 * when its library is missing.
 */
package com.qihoo.livecloud;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.crashupload.QHVCNativeCrashHandler;
import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.sdk.QHVCServerAddress;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.RunnableManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Shared starting point for every test: app id bid-1, version 7.1.0, log writing on and player
     * log level 6.
     */
    private static QHVCSdkConfig.Builder builder(Context context) {
        return new QHVCSdkConfig.Builder(context).setAppId("bid-1").setAppVersion("7.1.0")
                .setDebugUtils(new DebugUtils().setWriteLogs(true).setPlayerLogLevel(6));
    }

    @Test
    public void initStartsTheSdkAndTracksTheNetworkUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        QHVCSdk sdk = QHVCSdk.getInstance();
        // A null config is refused with -1, while a built config gives 0.
        assertEquals(-1, sdk.init(null));
        assertEquals(0, sdk.init(builder(app).build()));
        assertTrue("write-logs switches the SDK log on", Logger.LOG_ENABLE);
        assertEquals("2.2.0.1", sdk.getVersion());
        // Right after init the type comes from the test environment's default network.
        assertEquals("mobile", sdk.getConfig().getNetworkType());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected wifi network is set and announced, and the main looper is idled so the
        // receiver runs before the type is read.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi", sdk.getConfig().getNetworkType());

        // After destroy, a broadcast with no network leaves "wifi" in place, so the receiver no
        // longer updates the config.
        sdk.destroy();
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi", sdk.getConfig().getNetworkType());
    }

    @Test
    public void builderFillsDefaultsAndReadsOptions() {
        Application app = RuntimeEnvironment.getApplication();
        QHVCSdkConfig defaults = QHVCSdkConfig.createDefault(app);
        // Without a server address the default stat and control URLs are used. The user id
        // defaults to "", not null, and cloud control is on.
        assertEquals("http://stats.vc.example/vc.gif", defaults.getStatUrl());
        assertEquals("http://control.vc.example/", defaults.getControlUrl());
        assertEquals("", defaults.getUserId());
        assertTrue(defaults.getEnableCloudControl());

        Map<String, Object> off = new HashMap<>();
        // Integer 0 turns cloud control off. Boolean.FALSE is not an integer and is ignored,
        // leaving it on.
        off.put(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0);
        assertFalse(builder(app).setOptions(off).build().getEnableCloudControl());
        Map<String, Object> notAnInteger = new HashMap<>();
        notAnInteger.put(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, Boolean.FALSE);
        assertTrue(builder(app).setOptions(notAnInteger).build().getEnableCloudControl());

        QHVCSdkConfig custom = builder(app).setUserId("u").setServerAddress(
                new QHVCServerAddress("s", "http://stat/", "m", "mic", "fb", "c")).build();
        assertEquals("http://stat/", custom.getStatUrl());
        assertEquals("fb", custom.getFeedbackUrl());
        assertEquals("u", custom.getUserId());
    }

    @Test
    public void logLinesReachTheTestCallbackAndLoggerIsGated() {
        QHVCSdk sdk = QHVCSdk.getInstance();
        sdk.init(builder(RuntimeEnvironment.getApplication()).build());
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        sdk.testSetLogCallback(new QHVCSdk.TestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                lines.add(result);
            }
        });
        // The log set-up waits for the native library; this runs it as the library's load would.
        RunnableManager.getInstance().runAll();
        // Cleared after runAll so only lines caused by the update below are checked.
        lines.clear();
        sdk.updateDebugUtils(new DebugUtils().setWriteLogs(false).setPlayerLogLevel(3));
        // Player log level 3 produces the line "module 2 log level 3", and writeLogs false turns
        // Logger off.
        assertTrue(lines.toString(), lines.contains("module 2 log level 3"));
        assertFalse(Logger.LOG_ENABLE);

        // "hidden" is logged while Logger is off and must be dropped; after writeLogs is turned on
        // again only "shown" reaches the tag.
        ShadowLog.clear();
        Logger.i("GateTest", "hidden");
        sdk.updateDebugUtils(new DebugUtils().setWriteLogs(true));
        Logger.i("GateTest", "shown");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GateTest")) {
            logged.add(item.msg);
        }
        assertEquals(Collections.singletonList("shown"), logged);
    }

    @Test
    public void appAuthenticationIsRefused() {
        QHVCSdk sdk = QHVCSdk.getInstance();
        final List<String> results = new ArrayList<>();
        // validityCheck returns 0 at once, and its answer arrives later on the main looper, so the
        // looper is idled before the check. The refusal carries code -1, and onSuccess never runs.
        assertEquals(0, sdk.validityCheck("app", "key", 1L, 0, new QHVCAppAuth.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add("ok");
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                results.add("refused " + errCode);
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("refused -1"), results);
    }

    @Test
    public void nativeCrashHandlerWithoutItsLibrarySkipsTheNativeCall() {
        QHVCSdk.getInstance().init(builder(RuntimeEnvironment.getApplication()).build());
        ShadowLog.clear();
        // Without its native library, init logs a warning naming qhvc_breakpad instead of making
        // the native call. The loop ORs over all captured lines, so any one matching warning is
        // enough.
        QHVCNativeCrashHandler.getInstance().init("/data/crash/");
        boolean triedBreakpad = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            triedBreakpad |= item.type == Log.WARN && item.msg.contains("qhvc_breakpad");
        }
        assertTrue(triedBreakpad);
    }
}
