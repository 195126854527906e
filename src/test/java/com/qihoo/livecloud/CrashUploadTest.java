/*
 * Drives the Java crash path end to end. start() seeds the cached config with crash upload on and
 * installs a recording default handler. It then starts the SDK, so DefaultExceptionHandler takes
 * the recording handler's place and chains to it. A crash is written as a zip under
 * files/Crash/log, uploaded to the stub server, reported by a beacon, deleted once sent, and
 * always handed on to the earlier handler. The tests vary the external storage state and the zip
 * size, and use a zip left from an earlier run.
 */
package com.qihoo.livecloud;

import com.qh.mse.freevideo.Pages;
import android.content.Context;
import android.os.Environment;

import com.qihoo.livecloud.crashupload.DefaultExceptionHandler;
import com.qihoo.livecloud.tools.URLSafeBase64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {
    private StubServer server;
    private Context context;
    /**
     * Every exception the SDK handler passes on to the earlier default handler; crash() expects
     * exactly one.
     */
    private final List<Throwable> passedOn = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = Pages.server();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cached config must be in place before initSdk, because the handler is installed from
        // it at start.
        context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).edit()
                .putString("key.config2", URLSafeBase64.encodeToString("{\"common\":{\"upload_java_crash\":1}}")).commit();
        // Set before initSdk so the SDK's handler picks this one up as the handler to pass crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        Servers.initSdk(context, "bid");
        assertSame(DefaultExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    private File crashDir() {
        return new File(context.getFilesDir(), "Crash/log");
    }

    /**
     * Calls the handler directly instead of throwing, so the test thread survives. Returns the
     * single file left in the crash directory.
     */
    private File crash(String message) {
        RuntimeException crash = new RuntimeException(message);
        DefaultExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
        File[] left = crashDir().listFiles();
        // Exactly one file means the crash text was already replaced by its zip when the handler
        // returned.
        assertEquals(1, left.length);
        return left[0];
    }

    /**
     * Polls every 100 ms and returns true only if the file is gone before the deadline.
     */
    private static boolean waitUntilGone(File file, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (file.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return !file.exists();
    }

    @Test
    public void crashIsWrittenZippedUploadedReportedAndPassedOn() throws Exception {
        File zip = crash("boom");
        String name = zip.getName();
        // The name is the app id, the app version, the literals mid and uid, then the date as
        // yyyyMMdd and the time as HHmmss, e.g. bid-7.1.0-mid-uid-20260101-000000.zip.
        assertTrue(name, name.matches("bid-7\\.1\\.0-mid-uid-\\d{8}-\\d{6}\\.zip"));
        byte[] zipped = Files.readAllBytes(zip.toPath());
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.entries().nextElement();
            assertTrue(entry.getName().startsWith("QHVCSDK_crash-"));
            try (InputStream in = zipFile.getInputStream(entry)) {
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertTrue(text.contains("PackageName: " + context.getPackageName()));
                assertTrue(text.contains("java.lang.RuntimeException: boom"));
            }
        }

        // The beacon is found by its crash_zip field matching the zip name. Its sub, st and stt
        // fields must carry the values asserted below.
        Map<String, String> report = server.awaitBeacon("crash_zip", name, 20000);
        assertNotNull(report);
        assertEquals("crashReport", report.get("sub"));
        assertEquals("408", report.get("st"));
        assertEquals("3", report.get("stt"));
        // The zip is removed only after the upload, and the server's copy must match it byte for
        // byte.
        assertTrue(waitUntilGone(zip, 5000));
        assertArrayEquals(zipped, Files.readAllBytes(new File(server.getUploadDir(), name).toPath()));
    }

    @Test
    public void crashIsWrittenWhileExternalStorageIsUnmounted() throws Exception {
        // With external storage unmounted the zip is still written, since the crash directory lies
        // under the app's internal files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String name = crash("boom").getName();
        assertNotNull(server.awaitBeacon("crash_zip", name, 20000));
    }

    @Test
    public void refusedBlockUploadKeepsTheZip() throws Exception {
        StringBuilder noise = new StringBuilder();
        Random random = new Random(1);
        // The alphabet has 64 characters, matching nextInt(64). Random text from a fixed seed
        // barely compresses, so 3.5 million characters keep the zip above 1,024,000 bytes.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 3500000; i++) {
            noise.append(alphabet.charAt(random.nextInt(64)));
        }
        File zip = crash(noise.toString());
        assertTrue("over the block threshold", zip.length() > 1024 * 1000);
        // Gives the upload three seconds to run. The zip must still be there, and the server must
        // not hold a complete copy.
        Thread.sleep(3000);
        assertTrue(zip.exists());
        File stored = new File(server.getUploadDir(), zip.getName());
        assertFalse(stored.exists() && stored.length() == zip.length());
    }

    @Test
    public void pendingZipIsRetriedAMinuteAfterStart() throws Exception {
        // A zip with an older timestamp, as an earlier run would leave it.
        File pending = new File(crashDir(), "bid-7.1.0-mid-uid-20260101-000000.zip");
        pending.getParentFile().mkdirs();
        Files.write(pending.toPath(), "left by an earlier run".getBytes("UTF-8"));
        DefaultExceptionHandler.getInstance().uploadCrashZipFile();
        // The 75 s limit leaves room for a retry about a minute after uploadCrashZipFile, plus the
        // upload itself.
        assertTrue(waitUntilGone(pending, 75000));
        assertTrue(new File(server.getUploadDir(), pending.getName()).exists());
    }
}
