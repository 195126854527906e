package com.qihoo.livecloud.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * STAND-IN for the Java face of the SDK's native library (libtranscore), which cannot be had
 * here. The library is never loaded: isSoLoaded() is false and nothing here throws. What the
 * native side would record (CPU, Wi-Fi, sessions) is only logged; the Java-only beacons
 * (notifyWithoutJni, notifyCommonStat) are sent for real as GET requests to the configured stat
 * URL, unless the cloud config says no_stats_upload.
 */
public class Stats {
    private static final String TAG = "Stats";
    private static final String VERSION = "2.2.0.1";

    private static Context sContext;
    private static String sBid = "";
    private static String sAppVersion = "";
    private static String sMachineId = "";

    public static boolean isSoLoaded() {
        return false;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getNativeVersion() {
        return "";
    }

    public static Context getContext() {
        return sContext;
    }

    public static void coreOnAppStart(Context context, String bid, String appVersion, String machineId,
                                      String controlUrl, boolean enableCloudControl) {
        sContext = context == null ? null : context.getApplicationContext();
        sBid = bid == null ? "" : bid;
        sAppVersion = appVersion == null ? "" : appVersion;
        sMachineId = machineId == null ? "" : machineId;
        Log.i(TAG, "coreOnAppStart bid=" + bid + " control=" + controlUrl + " cloudControl=" + enableCloudControl);
    }

    /** The config's AES lives in the native library. */
    public static String decryptConfig(byte[] data) {
        throw new UnsupportedOperationException("native library not loaded");
    }

    public static void notifyCpuGpuStatus(float cpu, double gpu) {
        Log.i(TAG, "notifyCpuGpuStatus cpu=" + cpu + " gpu=" + gpu);
    }

    public static void notifyWifiQuality(int level) {
        Log.i(TAG, "notifyWifiQuality level=" + level);
    }

    public static boolean sessionStart(String sid, String uid, String cid, String net, String sn, Map<String, String> extra) {
        return false;
    }

    public static void sessionStop(String sid) {
    }

    public static void sessionDestroy(String sid) {
    }

    public static String getak() {
        return "";
    }

    public static String getsk() {
        return "";
    }

    public static void notifyWithoutJni(String ty, String sub, String st, int stt, Map<String, String> map) {
        send("ty=" + UrlSafeEncode.encode(ty) + "&sub=" + UrlSafeEncode.encode(sub) + "&st=" + UrlSafeEncode.encode(st)
                + "&stt=" + stt + "&sid=", map, "");
    }

    public static void notifyCommonStat(String sid, String sub, int st, int stt, Map<String, String> map) {
        send(common(sid, sub, st, stt), map, "");
    }

    public static void notifyCommonStat(String sid, String sub, int st, int stt, String extraQuery) {
        send(common(sid, sub, st, stt), null, extraQuery);
    }

    private static String common(String sid, String sub, int st, int stt) {
        return "ty=common&sub=" + UrlSafeEncode.encode(sub) + "&st=" + st + "&stt=" + stt + "&sid=" + UrlSafeEncode.encode(sid);
    }

    private static void send(String head, Map<String, String> map, String extraQuery) {
        QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
        if (config == null || config.getStatUrl().isEmpty()
                || CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson()).no_stats_upload == 1) {
            return;
        }
        StringBuilder query = new StringBuilder(head)
                .append("&bid=").append(UrlSafeEncode.encode(sBid))
                .append("&ver=").append(UrlSafeEncode.encode(sAppVersion))
                .append("&mid=").append(UrlSafeEncode.encode(sMachineId))
                .append("&uid=").append(UrlSafeEncode.encode(config.getUserId()))
                .append("&net=").append(UrlSafeEncode.encode(config.getNetworkType()))
                .append("&os=").append(UrlSafeEncode.encode("android_" + Build.VERSION.RELEASE));
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                query.append('&').append(UrlSafeEncode.encode(entry.getKey())).append('=').append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        query.append(extraQuery == null ? "" : extraQuery);
        final String url = config.getStatUrl() + "?" + query;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "beacon not sent: " + e.getMessage());
                }
            }
        }, "Stats-beacon").start();
    }
}
