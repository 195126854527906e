/*
 * Reads the device's network state for the SDK: whether it is connected, whether it is on Wi-Fi, a
 * short type name and the Wi-Fi signal level. All of these go through guarded lookups that treat a
 * null context, a missing service or an exception as no network, so none of them throws. For
 * example, a failed lookup gives "none" from getNetworkTypeName and 0 from getWifiLevel.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Network state of the device; a null context or a missing service reads as no network.
 */
public class NetUtil {

    /**
     * Catches exceptions such as a SecurityException when the network-state permission is missing.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Connected on another transport, such as mobile, returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "none" without a connection, "wifi", "mobile", or the lower-case name of another type.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Locale.US keeps lower-casing independent of the device language. For example,
                // "ETHERNET" gives "ethernet", and a null type name gives "null".
                return String.valueOf(info.getTypeName()).toLowerCase(Locale.US);
        }
    }

    /**
     * Signal level 0-4 of the connected Wi-Fi, or 0 when it cannot be read.
     */
    public static int getWifiLevel(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            // Uses the application context to get the Wi-Fi service.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            // With 5 levels the result is 0 to 4, and a stronger RSSI gives a higher level.
            return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
        } catch (Exception e) {
            return 0;
        }
    }
}
