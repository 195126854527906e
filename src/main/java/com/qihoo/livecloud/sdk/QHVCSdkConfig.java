/*
 * Carries the settings the SDK reads at init: context, app and device identity, system version,
 * network type, user id, plugin directory, server endpoints, debug options and a cloud-control
 * flag. Values are gathered in the nested Builder. Its build method fills defaults for blank
 * fields and hands the builder to the constructor, which copies each field and then reads the
 * options map. Every URL getter delegates to the server-address object and returns an empty string
 * when that object is null. A few fields stay writable after construction, and the SDK's network
 * listener rewrites the network type whenever the connection changes.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.NetUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class QHVCSdkConfig {
    /**
     * Key looked up in the builder's options map; only an Integer value under this key is acted
     * on.
     */
    public static final String QHVC_KEY_ENABLE_CLOUD_CONTROL = "enable_cloud_control";

    private Context context;
    private String appId;//业务ID
    /**
     * Same placeholder the builder starts with; the builder logs an error when it is left
     * unchanged.
     */
    private String appVersion = "0.0.0.0";//应用版本号
    private String machineId;//设备ID
    private String systemVersion;//操作系统版本号
    private String networkType;//网络类型
    private String userId;//用户唯一ID,未登录用户传空串,登录用户传入登录态ID
    private boolean crashReportEnable = true;//是否开启Crash上传功能
    private String pluginInstallDir;// 插件下载路径
    private QHVCServerAddress serverAddress;//服务器地址信息
    private DebugUtils debugUtils;//调试用功能
    /**
     * Stays true unless the options map holds an Integer 0 under the cloud-control key.
     */
    private boolean enableCloudControl = true;

    /**
     * The constructor is public, so a Builder can be passed in without calling build. In that case
     * the default filling is skipped, and userId, networkType and serverAddress may stay null.
     */
    public QHVCSdkConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        appVersion = builder.appVersion;
        machineId = builder.machineId;
        systemVersion = builder.systemVersion;
        networkType = builder.networkType;
        userId = builder.userId;
        crashReportEnable = builder.crashReportEnable;
        pluginInstallDir = builder.pluginInstallDir;
        debugUtils = builder.debugUtils;
        serverAddress = builder.serverAddress;

        // The only option read is the cloud-control key. Integer 0 gives false, and any other
        // Integer, such as 2, gives true. A null map, an empty map, a missing key or a non-Integer
        // value like Boolean false or the string "0" leaves the default true.
        Map<String, Object> options = builder.options;
        if (options != null && !options.isEmpty()) {
            Logger.i("TAG", "QHVCSdkConfig options = " + options.toString());

            Object optionEnableCloudControl = options.get(QHVC_KEY_ENABLE_CLOUD_CONTROL);

            if (optionEnableCloudControl != null && optionEnableCloudControl instanceof Integer) {
                if ((Integer) optionEnableCloudControl == 0) {
                    enableCloudControl = false;
                } else {
                    enableCloudControl = true;
                }
            }
        }
    }

    /**
     * Only the context is set, so build logs both the missing business id error and the
     * placeholder appVersion error.
     */
    public static QHVCSdkConfig createDefault(Context context) {
        return new Builder(context).build();
    }

    public String getAppVersion() {
        return appVersion;
    }

    @Deprecated
    public String getBusinessId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }
    public boolean getEnableCloudControl() {
        return enableCloudControl;
    }

    public String getControlUrl() {
        // Falls back to an empty string only when serverAddress is null, which can happen when the
        // constructor is given an unbuilt Builder.
        if (serverAddress != null) {
            return serverAddress.getControl();
        } else {
            return "";
        }
    }

    @Deprecated
    public boolean getCrashReportEnable() {
        return crashReportEnable;
    }

    public DebugUtils getDebugUtils() {
        return debugUtils;
    }

    public String getFeedbackUrl() {
        if (serverAddress != null) {
            return serverAddress.getFeedback();
        } else {
            return "";
        }
    }

    public String getMachineId() {
        return machineId;
    }

    public String getMergeUrl() {
        if (serverAddress != null) {
            return serverAddress.getMerge();
        } else {
            return "";
        }
    }

    public String getMicUrl() {
        if (serverAddress != null) {
            return serverAddress.getMic();
        } else {
            return "";
        }
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getPluginInstallDir() {
        return pluginInstallDir;
    }

    public String getScheduleUrl() {
        if (serverAddress != null) {
            return serverAddress.getSchedule();
        } else {
            return "";
        }
    }

    public String getStatUrl() {
        if (serverAddress != null) {
            return serverAddress.getStat();
        } else {
            return "";
        }
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Deprecated
    public void setCrashReportEnable(boolean crashReportEnable) {
        this.crashReportEnable = crashReportEnable;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setPluginInstallDir(String pluginInstallDir) {
        this.pluginInstallDir = pluginInstallDir;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "QHVCSdkConfig{" +
                "context=" + context +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", machineId='" + machineId + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", networkType='" + networkType + '\'' +
                ", userId='" + userId + '\'' +
                ", crashReportEnable=" + crashReportEnable +
                ", pluginInstallDir='" + pluginInstallDir + '\'' +
                ", serverAddress=" + serverAddress +
                ", debugUtils=" + debugUtils +
                '}';
    }

    /**
     * Has source retention and no members, and nothing in this class applies it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface QhvcCommonOptionKey {
    }

    public static class Builder {

        /**
         * Together these form the default server address that build uses when setServerAddress was
         * never called or was given null.
         */
        private static final String scheduleUrl = "http://schedule.vc.example/";
        private static final String statUrl = "http://stats.vc.example/vc.gif";
        private static final String mergeUrl = "http://feedback.vc.example/meg.gif";
        private static final String micUrl = "http://feedback.vc.example/mic.gif";
        private static final String feedbackUrl = "http://feedback.vc.example/fb.gif";
        private static final String controlUrl = "http://control.vc.example/";

        private Context context;
        private String appId;
        private String appVersion = "0.0.0.0";
        private String machineId;
        /**
         * Defaults to the running device's OS release string.
         */
        private String systemVersion = android.os.Build.VERSION.RELEASE;
        private String networkType;
        private String userId;
        @Deprecated
        private boolean crashReportEnable = true;
        private String pluginInstallDir;
        private QHVCServerAddress serverAddress;
        private DebugUtils debugUtils;

        private Map<String, Object> options;

        /**
         * A null context leaves both context and machineId null. A call to setMachineId after this
         * constructor replaces the device-derived id.
         */
        public Builder(Context context) {
            if (context != null) {
                this.context = context.getApplicationContext();
                this.machineId = DeviceIDUtils.getIMEI2(context);//设备号取IMEI
            }
        }

        /**
         * Defaults are written into the builder itself before the config copies them, so a second
         * build sees the filled-in values.
         */
        public QHVCSdkConfig build() {
            initEmptyFieldsWithDefaultValues();
            return new QHVCSdkConfig(this);
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        @Deprecated
        public Builder setCrashReportEnable(boolean crashReportEnable) {
            this.crashReportEnable = crashReportEnable;
            return this;
        }

        public Builder setDebugUtils(DebugUtils debugUtils) {
            this.debugUtils = debugUtils;
            return this;
        }

        public Builder setMachineId(String machineId) {
            this.machineId = machineId;
            return this;
        }

        public Builder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setOptions(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        public Builder setPluginInstallDir(String pluginInstallDir) {
            this.pluginInstallDir = pluginInstallDir;
            return this;
        }

        public Builder setServerAddress(QHVCServerAddress serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        public Builder setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * A missing appId and an unchanged placeholder appVersion only log errors, and build still
         * succeeds. A blank userId becomes "". A blank networkType is looked up from the builder's
         * context, which is null if the constructor got null. A null server address is replaced by
         * the six default URLs.
         */
        private void initEmptyFieldsWithDefaultValues() {
            if (TextUtils.isEmpty(appId)) {
                Log.e("QHVCSdkConfig", "Builder. need business id!");
            }

            if (TextUtils.isEmpty(userId)) {
                userId = "";
            }

            // appVersion must be non-null here; a setAppVersion(null) call makes this comparison
            // throw.
            if (appVersion.equals("0.0.0.0")) {
                Log.e("QHVCSdkConfig", "Builder. need appVersion!");
            }

            if (TextUtils.isEmpty(networkType)) {
                networkType = NetUtil.getNetworkTypeName(context);
            }

            if (serverAddress == null) {
                serverAddress = new QHVCServerAddress(scheduleUrl, statUrl, mergeUrl, micUrl, feedbackUrl, controlUrl);
            }
        }
    }
}
