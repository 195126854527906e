package com.qihoo.livecloud;

import android.content.Context;
import android.os.Environment;

import com.qihoo.livecloud.crashupload.DefaultExceptionHandler;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.URLSafeBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {

    @Test
    public void crashIsWrittenZippedHandedToUploadAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).edit()
                .putString("key.config2", URLSafeBase64.encodeToString("{\"common\":{\"upload_java_crash\":1}}")).commit();
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(context).setAppId("bid").setAppVersion("7.1.0")
                .setMachineId("mid").setUserId("uid").build());
        assertSame(DefaultExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("boom");
        DefaultExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));

        File[] left = new File(context.getFilesDir(), "Crash/log").listFiles();
        assertEquals(1, left.length);
        File zip = left[0];
        assertTrue(zip.getName(), zip.getName().matches("bid-7\\.1\\.0-mid-uid-\\d{8}-\\d{6}\\.zip"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.entries().nextElement();
            assertTrue(entry.getName().startsWith("QHVCSDK_crash-"));
            try (InputStream in = zipFile.getInputStream(entry)) {
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                assertTrue(text.contains("PackageName: " + context.getPackageName()));
                assertTrue(text.contains("java.lang.RuntimeException: boom"));
            }
        }
    }
}
