/*
 * Sets up the process-wide state the plugin's pages rely on. On creation it publishes itself in
 * PluginGlobals, starts analytics and ManagerSingleton, and initializes QHVCSdk with the app id,
 * version, device ids, debug logging and an optional server address. A lifecycle callback loads
 * the four transition animation ids that ActivityBase later applies. Every callback registration
 * goes through the override at the bottom, so it lands on the host application once RePlugin's
 * host is initialized and on this application before that. onTerminate releases the SDK that
 * onCreate initialized.
 */
package com.qh.mse.freevideo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.qihoo.browser.Common;
import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.sdk.QHVCServerAddress;
import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo360.replugin.RePlugin;

import lannotec.ActivityLifecycleRegistry;
import lannotec.HostApplicationHolder;
import lannotec.ManagerSingleton;
import lannotec.DeviceInfo;
import lannotec.ScreenUtils;
import lannotec.PluginGlobals;
import lannotec.ServerAddressProvider;

public final class VideoCloudApplication extends Application {

    /**
     * Resolves each animation by name from the host context, using this application's package
     * name, and stores the id in PluginGlobals. Its only caller runs it after
     * RePlugin.isHostInitialized() has returned true.
     */
    public static final void initAnimations(VideoCloudApplication videoCloudApplication) {
        PluginGlobals.openEnterAnim = ScreenUtils.getResourceId(RePlugin.getHostContext(), "activity_open_enter", "anim",
                videoCloudApplication.getPackageName());

        PluginGlobals.openExitAnim = ScreenUtils.getResourceId(RePlugin.getHostContext(), "activity_open_exit", "anim",
                videoCloudApplication.getPackageName());

        PluginGlobals.closeEnterAnim = ScreenUtils.getResourceId(RePlugin.getHostContext(), "activity_close_enter", "anim",
                videoCloudApplication.getPackageName());

        PluginGlobals.closeExitAnim = ScreenUtils.getResourceId(RePlugin.getHostContext(), "activity_close_exit", "anim",
                videoCloudApplication.getPackageName());
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Published first, so later steps and other classes can reach the application and its
        // context through PluginGlobals.
        PluginGlobals.application = this;
        PluginGlobals.context = this;

        Common.getQdas().setAppKey("YOUR_QDAS_APP_KEY");
        Common.getQdas().init();

        ManagerSingleton.initialize();
        // Goes through the override below, so the registry may end up registered on the host
        // application.
        registerActivityLifecycleCallbacks(ActivityLifecycleRegistry.INSTANCE);

        DebugUtils debugUtils = new DebugUtils();
        // Turns log writing on and passes the player and transport log levels to DebugUtils
        // unchanged.
        debugUtils.setWriteLogs(true).setPlayerLogLevel(6).setTransportLogLevel(0);

        QHVCSdkConfig.Builder builder = new QHVCSdkConfig.Builder(this)
                .setAppId(getResources().getString(R.string.config_bid))
                .setAppVersion("7.1.0")
                .setMachineId(DeviceIDUtils.getIMEI2(this))
                .setUserId(DeviceInfo.getSerialNumber())
                .setDebugUtils(debugUtils);

        QHVCServerAddress address = ServerAddressProvider.getServerAddress();
        // A server address is set only when the provider returns one; a null leaves the builder's
        // own setting untouched.
        if (address != null) {
            builder.setServerAddress(address);
        }
        QHVCSdk.getInstance().init(builder.build());

        // startCount only ever grows, so the animations are tried on the first activity start
        // alone. If the host is not initialized at that moment, this callback never loads them
        // later.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private int startCount;

            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                // 首个 Activity 启动且宿主已初始化时加载转场动画
                if (startCount == 0 && RePlugin.isHostInitialized()) {
                    initAnimations(VideoCloudApplication.this);
                }
                startCount++;
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        // Pairs with the QHVCSdk init in onCreate.
        QHVCSdk.getInstance().destroy();
    }

    @Override
    public final void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        // Once the host is initialized, the callback goes to the host application instead of this
        // one, so it receives the host's activity events.
        if (RePlugin.isHostInitialized()) {
            HostApplicationHolder.get().registerActivityLifecycleCallbacks(callback);
            return;
        }
        super.registerActivityLifecycleCallbacks(callback);
    }
}
