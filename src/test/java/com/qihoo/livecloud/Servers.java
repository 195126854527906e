/*
 * Initialises the process-wide QHVCSdk singleton as an app would, with a fixed app version,
 * machine id and user id that the stats tests later compare against fields in the received
 * beacons.
 */
package com.qihoo.livecloud;

import android.content.Context;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;

/** Starts the SDK as an app would, for the tests that use the stub server (Pages.server()). */
final class Servers {

    static QHVCSdk initSdk(Context context, String appId) {
        QHVCSdk sdk = QHVCSdk.getInstance();
        sdk.init(new QHVCSdkConfig.Builder(context).setAppId(appId).setAppVersion("7.1.0")
                .setMachineId("mid").setUserId("uid").build());
        return sdk;
    }
}
