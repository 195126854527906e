/*
 * Runs the whole fetch path against the local stub server. The SDK is started, the test waits for
 * the manager's finish callback, and then checks that the fetched config was stored URL-safe
 * Base64 in preferences. It then checks that the cached switch installs the crash handler. A later
 * load for an unknown app must leave both the in-memory config and the cache untouched. The
 * semaphore counts finish callbacks, so each tryAcquire consumes exactly one completed load.
 */
package com.qihoo.livecloud;

import com.qh.mse.freevideo.Pages;
import android.content.Context;

import com.qihoo.livecloud.crashupload.DefaultExceptionHandler;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.URLSafeBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {

    @Test
    public void sdkStartFetchesAndCachesTheConfigAndAnErrorKeepsIt() throws Exception {
        Pages.server();
        Context context = RuntimeEnvironment.getApplication();
        // Starts with no permits, so tryAcquire blocks until updateConfigFinish runs on whatever
        // thread the manager uses, for at most 20 seconds.
        final Semaphore finished = new Semaphore(0);
        CloudControlManager manager = CloudControlManager.getInstance();
        // Registered before initSdk so the first fetch's finish cannot be missed.
        manager.addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                finished.release();
            }
        });
        Servers.initSdk(context, "free_video");
        assertTrue(finished.tryAcquire(20, TimeUnit.SECONDS));
        String config = manager.getConfigJson();
        assertEquals(1, CloudControlTrans.fromJsonString(config).upload_java_crash);
        String cached = context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).getString("key.config2", "");
        // Decoding the stored value as UTF-8 must give exactly the string the manager holds in
        // memory.
        assertEquals(config, new String(URLSafeBase64.decode(cached), "UTF-8"));

        // The next start reads the cache: crash upload is switched on by it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        DefaultExceptionHandler.getInstance().init(context);
        assertSame(DefaultExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // Restores the earlier handler so later tests in the same JVM don't route uncaught
        // exceptions through the SDK.
        Thread.setDefaultUncaughtExceptionHandler(before);

        // A load for an app the server doesn't know still fires the finish callback, which is why
        // a second permit is awaited.
        manager.loadConfig(context, "mid", "no_such_app", "2.2.0.1", null);
        assertTrue(finished.tryAcquire(20, TimeUnit.SECONDS));
        assertEquals(config, manager.getConfigJson());
        assertEquals(cached, context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).getString("key.config2", ""));
    }
}
