/*
 * Base for the plugin's pages. Every startActivity, startActivityForResult and finish applies the
 * open or close animation ids held in PluginGlobals. onCreate also registers the shared
 * NetStateManager receiver for connectivity changes and adapts the screen.
 */
package com.qh.mse.freevideo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.qh.mse.video_common.netmanager.NetStateReceiver;
import com.qihoo360.replugin.loader.a.PluginActivity;

import lannotec.NetStateManager;
import lannotec.PluginGlobals;
import lannotec.ScreenUtils;

public class ActivityBase extends PluginActivity {

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(PluginGlobals.closeEnterAnim, PluginGlobals.closeExitAnim);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NetStateManager instance = NetStateManager.getInstance();
        Context applicationContext = getApplicationContext();
        instance.context = applicationContext;
        // The receiver is created only if NetStateManager holds none, so later pages reuse it. It
        // is registered on the application context rather than this activity.
        if (instance.netStateReceiver == null) {
            instance.netStateReceiver = new NetStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        applicationContext.registerReceiver(instance.netStateReceiver, intentFilter);
        ScreenUtils.adaptScreen(this, getApplication());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(PluginGlobals.openEnterAnim, PluginGlobals.openExitAnim);
    }

    @Override
    public void startActivityForResult(Intent intent, int i) {
        super.startActivityForResult(intent, i);
        overridePendingTransition(PluginGlobals.openEnterAnim, PluginGlobals.openExitAnim);
    }
}
