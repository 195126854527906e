package com.qihoo.browser;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.qihoo360.replugin.RePlugin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the host browser's shared services, which only the host has: analytics (each
 * event is logged under the tag "Qdas"), the parameters the browser adds to its server requests,
 * and the device ids it keeps.
 */
public class Common {
    private static final Qdas qdas = new Qdas();
    private static final ServerParameters serverParameters = new ServerParameters();
    private static final Host host = new Host();

    public static Qdas getQdas() {
        return qdas;
    }

    public static ServerParameters getServerParameters() {
        return serverParameters;
    }

    public static Host getHost() {
        return host;
    }

    public static class Qdas {
        private String appKey;

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public void init() {
            Log.i("Qdas", "init " + appKey);
        }

        public void reportEvent(String event, HashMap<String, String> attrs) {
            Log.i("Qdas", event + " " + attrs);
        }

        public void onEvent(String event, HashMap<String, String> attrs) {
            Log.i("Qdas", event + " " + attrs);
        }
    }

    public static class ServerParameters {
        /** The browser's version, platform and system release. */
        public Map<String, String> a() {
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("browser_ver", "10.0.0");
            parameters.put("os", "android");
            parameters.put("os_ver", Build.VERSION.RELEASE);
            return parameters;
        }
    }

    public static class Host {
        private final String uuid = UUID.randomUUID().toString();

        /** The device id: MD5 of the Android id. */
        public String getM2() {
            Context context = RePlugin.getHostContext();
            String androidId = context == null ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
                return String.format("%032x", new BigInteger(1, digest));
            } catch (Exception e) {
                return "";
            }
        }

        public String getUUID() {
            return uuid;
        }
    }
}
