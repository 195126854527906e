package com.qihoo.livecloud;

import android.content.Context;
import android.os.Looper;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The stub server of this test JVM, with the tests' own data beside stubs/data. */
final class Servers {
    private static StubServer server;

    static synchronized StubServer shared() throws IOException {
        if (server == null) {
            server = StubServer.startForThisJvm(new File("src/test/resources/stubdata"));
        }
        return server;
    }

    static QHVCSdk initSdk(Context context, String appId) {
        QHVCSdk sdk = QHVCSdk.getInstance();
        sdk.init(new QHVCSdkConfig.Builder(context).setAppId(appId).setAppVersion("7.1.0")
                .setMachineId("mid").setUserId("uid").build());
        return sdk;
    }

    /** Runs the main looper until check holds or timeoutMs passes. */
    static boolean idleUntil(long timeoutMs, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!check.done()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    interface Check {
        boolean done() throws Exception;
    }
}
