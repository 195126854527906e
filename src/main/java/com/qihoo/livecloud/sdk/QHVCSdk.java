/*
 * Holds one process-wide SDK entry point that takes a configuration object and then, inside init,
 * sets up logging, plugin paths, native library loading, crash upload, network monitoring, stats,
 * cloud control and app authorization in a fixed order. The stored config is shared with two other
 * pieces of code. The network listener writes the current network type back into it, and the
 * deferred logging task reads it when it runs. Native log messages reach the Java logger through a
 * callback that maps their level, and they can also be copied to a test callback. destroy only
 * unregisters the listener that init registered.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.crashupload.DefaultExceptionHandler;
import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.RunnableManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

public class QHVCSdk {
    private final static String TAG = QHVCSdk.class.getSimpleName();
    private static final String ERROR_INIT_CONFIG_WITH_NULL = "QHVCSdk configuration can not be" +
            " initialized with null";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile QHVCSdk instance;

    /**
     * Application context taken from the config during init; it stays null until a non-null config
     * has been passed to init.
     */
    private Context context;
    /**
     * Last config given to init; a later init replaces it, and the listener and the deferred log
     * task read whichever config is current when they run.
     */
    private QHVCSdkConfig config;

    protected QHVCSdk() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two racing
     * threads from each creating one.
     */
    public static QHVCSdk getInstance() {
        if (instance == null) {
            synchronized (QHVCSdk.class) {
                if (instance == null) {
                    instance = new QHVCSdk();
                }
            }
        }
        return instance;
    }

    /**
     * The Java-side Logger switch and the key log level are applied at once. Native log start, the
     * per-module levels and the print callback are bundled into a runnable, and the end of this
     * method decides when it runs.
     */
    private void logInit() {
        DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Logger.enable();
        }
        if (debugUtils != null) {
            LogEntry.setKeyLogLevel(debugUtils.getKeyLogLevel());
        }

        // runs now if the native library is loaded, otherwise queued until it is
        Runnable runnable = new Runnable( ) {
            @Override
            public void run() {
                Logger.i(TAG,"logInit: runnable run");
                // Re-reads the config when the runnable actually runs, so a queued runnable uses
                // the config current at that moment rather than the one present when logInit was
                // called.
                DebugUtils curDebugUtils = config.getDebugUtils();
                if (curDebugUtils != null && curDebugUtils.isWriteLogs()) {
                    if (config != null) {
                        LogEntry.logStart(config.getContext());
                        // The transport and player modules each get their own level from
                        // DebugUtils.
                        LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), curDebugUtils.getTransportLogLevel());
                        LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), curDebugUtils.getPlayerLogLevel());
                    } else {
                        Logger.e(TAG, TAG + ", logInit failed, config is null....");
                    }
                }

                // The print callback is installed whether or not writing logs is enabled.
                LogEntry.logSetLogCb(new LogPrintCallBack() {

                    @Override
                    public void logPrint(int module, int logLevel, String logContent) {
                        // The test callback receives the raw content before level mapping; its
                        // exceptions are swallowed so the line still reaches Logger.
                        if (QHVCSdk.this.testLogCallback != null) {
                            try {
                                QHVCSdk.this.testLogCallback.onSuccess(logContent);
                            } catch (Exception e) {
                                // failures of the test callback are ignored
                            }
                        }
                        // Native levels 0 to 3 map to verbose, debug, info and warn; levels 4, 5
                        // and 6 all map to error; anything else, such as 7 or -1, falls back to
                        // debug. For example, level 5 goes to Logger.e.
                        switch (logLevel) {
                            case 0:
                                Logger.v("LiveCloud", logContent);
                                break;
                            case 1:
                                Logger.d("LiveCloud", logContent);
                                break;
                            case 2:
                                Logger.i("LiveCloud", logContent);
                                break;
                            case 3:
                                Logger.w("LiveCloud", logContent);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                Logger.e("LiveCloud", logContent);
                                break;
                            default:
                                Logger.d("LiveCloud", logContent);
                                break;
                        }
                    }
                });
            }
        };

        if (Stats.isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "logInit: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    /**
     * Unregisters only once a config is set; config and context are not cleared, so getConfig
     * still returns the last config afterwards.
     */
    synchronized public void destroy() {
        if (config != null)
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(config.getContext(),
                    mNetworkChangeListener);
    }

    public QHVCSdkConfig getConfig() {
        return config;
    }

    /**
     * 获取当前版本
     *
     * @return 返回版本字符串形式.
     */
    public String getVersion() {
        return Version.getPubLibVersion();
    }

    /**
     * Keeps the config's network type current; it does nothing while config is still null.
     */
    private NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener =
            new NetworkStateMonitor.NetworkChangeListener() {

                private int mLastNetworkType = 0;

                @Override
                public void onNetworkChange(NetworkInfo networkInfo, String networkTypeName) {
                    Logger.d(TAG, "onNetworkChange type= " + networkTypeName);
                    if (config != null) {
                        config.setNetworkType(networkTypeName);
                    }
                }

            };

    /**
     * 设置sdk配置参数，如果重复初始化，会覆盖之前的参数
     *
     * @param config
     * @return 0:  表示sdk成功初始化
     * -1: 表示sdk参数配置为空
     */

    synchronized public int init(QHVCSdkConfig config) {
        // A null config returns -1 before any state changes, so an earlier config stays in place.
        // Otherwise each call repeats every step below with the new values, including registering
        // the listener again.
        Logger.i(TAG, "QHVCSdk init. config = " + config);
        if (config == null) {
            Logger.iif(LogEntry.logGetTransportId(), TAG, ERROR_INIT_CONFIG_WITH_NULL);
            return -1;
        }

        DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Log.w(TAG, "QHVCSdk init. config: " + config.toString());
        }

        // If the config's context is null, this line throws even though the config itself passed
        // the null check.
        this.context = config.getContext().getApplicationContext();
        // Stored before logInit and the listener registration, because both read this.config.
        this.config = config;
        boolean enableCloudControl = config.getEnableCloudControl();

        PluginConfig.init(context, config.getPluginInstallDir());
        ModuleVersion.setToolsVersion(getVersion());

        LocalSoLoadManager.getInstance().init(config.getContext());
        // LocalSoLoadManager is initialized first; logInit then checks whether the native library
        // is loaded to decide whether to run or queue its log setup.
        logInit();
        // for log
        Logger.iif(LogEntry.logGetTransportId(), TAG, "QHVCSdk init. after logInit. config: " + config.toString());

        // The crash handler is initialized before any stored crash archive is uploaded.
        DefaultExceptionHandler.getInstance().init(context);
        DefaultExceptionHandler.getInstance().uploadCrashZipFile();

        //inject one listener to detect mobile network conenction change
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(config.getContext(), mNetworkChangeListener);

        // The same cloud-control flag goes to both Stats and CloudControlManager, so the two
        // agree.
        Stats.coreOnAppStart(config.getContext(), config.getBusinessId(), config.getAppVersion(), config.getMachineId(), config.getControlUrl(), enableCloudControl);
        CloudControlManager.getInstance().setEnableCloudControl(enableCloudControl);
        CloudControlManager.getInstance().loadConfig(context, config.getMachineId(), config.getBusinessId(), getVersion(), null);

        // The auth singleton gets its context before authInvokeCheck runs.
        QHVCAppAuth.getInstance().setContext(context);
        QHVCAppAuth.getInstance().authInvokeCheck();

        return 0;
    }


    /**
     * 更新debug相关配置，比如日志等级
     *
     * @param debugUtils
     */
    public void updateDebugUtils(DebugUtils debugUtils) {
        // A null argument is ignored. Otherwise this toggles Logger and sets both module levels,
        // but it does not replace the config's own DebugUtils, so a later init applies the
        // config's values again.
        if (debugUtils != null) {
            Logger.iif(LogEntry.logGetTransportId(), TAG, "QHVCSdk updateDebugUtils. debugUtils: " + debugUtils.toString());

            if (debugUtils.isWriteLogs()) {
                LogEntry.userLogStart();
                Logger.enable();
            } else {
                Logger.disable();
            }
            LogEntry.logSetLogLevel(LogEntry.logGetTransportId(),
                    debugUtils.getTransportLogLevel());
            LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(),
                    debugUtils.getPlayerLogLevel());
        }
    }


    /**
     * sdk校验及鉴权
     * @param resultCallback 结果回调
     */
    public int validityCheck(String appId, String sdkKey, long sdkSecret, int options, QHVCAppAuth.ResultCallback<String> resultCallback){
        // The outcome arrives only through resultCallback; the return value is always 0.
        QHVCAppAuth.getInstance().apiAuth(appId, sdkKey, sdkSecret, options, resultCallback);
        return 0;
    }


    /**
     * Read by the native log callback on each message; it is assigned under the instance lock in
     * testSetLogCallback.
     */
    TestCallback testLogCallback;

    //test interface
    synchronized public void testSetLogCallback(TestCallback<String> callback) {
        testLogCallback = callback;
    }

    public interface TestCallback<T> {
        void onSuccess(T result);
    }
}
