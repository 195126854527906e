/*
 * Loads the native crash library and hands it a dump directory plus four identifying values from
 * the SDK config. loadSo runs from the static initializer and again from init, and it retries only
 * while earlier loads have failed. init calls the native initial only when a path is given, the
 * config exists and the library has loaded. Each empty value is replaced by "non" before it
 * crosses into native code.
 */
package com.qihoo.livecloud.crashupload;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.SDKUtils;
import com.qihoo.livecloud.tools.Stats;

public class QHVCNativeCrashHandler {

    private QHVCSdkConfig mConfig;

    /**
     * Static flag shared by every loadSo call; once true, no further load is attempted.
     */
    private static boolean loadSoSuccess;

    private static void loadSo() {
        if (!loadSoSuccess) {
            loadSoSuccess = SDKUtils.loadLibrary(Stats.getContext(), "qhvc_breakpad");
        }
    }

    static {
        loadSo();
    }

    private native void initial(String absolutePath, String businessId, String appVersion, String machineId, String userId);

    private static class QHVCNativeCrashHandlerHold {
        private static QHVCNativeCrashHandler instance = new QHVCNativeCrashHandler();
    }

    private QHVCNativeCrashHandler() {
    }

    /**
     * Returns "non" for null or empty input, otherwise the input unchanged.
     */
    private synchronized static String checkParam(String param) {
        String result = "non";
        if (!TextUtils.isEmpty(param)) {
            result = param;
        }
        return result;
    }

    public static QHVCNativeCrashHandler getInstance() {
        return QHVCNativeCrashHandlerHold.instance;
    }

    public void init(String absolutePath) {
        mConfig = QHVCSdk.getInstance().getConfig();
        if (!TextUtils.isEmpty(absolutePath)) {

            //如果最后一位字符为 “/” 则去掉
            String newPath = absolutePath;
            // Only one trailing slash is removed; for example, /x/Crash/log/ becomes /x/Crash/log.
            if(absolutePath.endsWith("/")){
                newPath = newPath.substring(0 ,newPath.length() - 1);
            }

            loadSo();
            if (mConfig != null) {
                if (loadSoSuccess) {
                    initial(newPath, checkParam(mConfig.getBusinessId()), checkParam(mConfig.getAppVersion()), checkParam(mConfig.getMachineId()), checkParam(mConfig.getUserId()));
                }
            } else {
                Logger.e("LiveCloud_crashUpload", "ERROR! QHVCSdkConfig is null, QHVCNativeCrashHandler can't initialized.");
            }
        }
    }

    /**
     * Forwards directly to the native crashTest1.
     */
    public void crashTest() {
        crashTest1();
    }

    private native void crashTest1();

    private static void nativeCrashCallback(String logFile) {
        Log.i("dev", "dev, nativeCrash, nativeCrashCallback, path : " + logFile);
        Logger.i("Logger","dev, nativeCrashCallback, path= " +logFile);
    }

}
