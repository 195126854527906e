/*
 * Builds and sends diagnostic reports when loading the native tools library or its plugin fails.
 * report gathers the failure key, the error code, the SDK and native versions, the supported ABIs,
 * the permission column of the plugin directory listing and, when the file exists, the MD5 of the
 * downloaded libtranscore.so. It then hands the map to Stats.notifyWithoutJni. Every step catches
 * its own errors, so reporting never throws to the caller.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import com.qihoo.livecloud.plugin.core.PluginAbiHelper;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SoErrorReport {
    static String TAG = SoErrorReport.class.getSimpleName();

    /**
     * Values for the fkey field naming which step failed; callers pass one as type.
     */
    public static final String KEY_PLUGIN_DOWNLOAD_FAILED = "pluinDownloadFailed";
    public static final String KEY_PLUGIN_DOWNLOAD_ZIP = "pluginDownloadZip";
    public static final String KEY_PLUGIN_DOWNLOAD_CONFIG = "pluginDownloadConfig";
    public static final String KEY_PLUGIN_DOWNLOAD_AND_LOAD_SO = "pluinDownloadAndLoadSo";
    public static final String KEY_PLUGIN_DECIPHERING = "deciphering";
    public static final String KEY_PLUGIN_LAOD_INSTALLED_SO = "pluinLoadInstalledSo";
    public static final String KEY_PLUGIN_TOOLS_LOAD_SO = "pluginToolsLoadSo";
    public static final String KEY_PLUGIN_CHECKSOINAPK = "checkSoInApk";
    public static final String KEY_PLUGIN_NETWORK = "plugin_network";

    public static final String KEY_STATS_LOADLIBARAY = "StatsloadLibrary";  
    public static final String KEY_CORE_ON_APP_START = "coreOnAppStart";
    public static final String KEY_GPWEBRTCSETTING_LOADLIBARAY = "GPWebrtcSettingsLoadLibrary";
    public static final String KEY_LOGENTRY_LOADLIBARAY = "LogEntryLoadLibrary";
    public static final String KEY_LOG_START= "logstart";
    public static final String KEY_LOG_SET_LOGPATH= "logsetlogpath";
    public static final String KEY_LOG_SET_LOG_DISPLAY = "logsetlogdisplay";

    /**
     * Runs ls -l on the parent of the plugin install directory and returns the first 10 characters
     * of the first line containing files. In ls -l output that is the type-and-permission column,
     * e.g. drwxr-x--x. Returns an empty string if the command fails, no line matches, or the
     * matching line is shorter than 10 characters.
     */
    private static String getFilesAttri() {
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        String str = "";
        Process p = null;
        try {
            String pluginDir = PluginConfig.getInstallDir().getParentFile().getAbsolutePath();
            p = Runtime.getRuntime().exec("ls  -l " + pluginDir);
            inputStreamReader = new InputStreamReader(p.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            while (null != (line = bufferedReader.readLine())) {
                if (!TextUtils.isEmpty(line) && line.contains("files")) {
                    str = line.substring(0, 10);
                    break;
                }
            }
        } catch (Throwable t) {
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Ends the child and closes its streams, the error stream included.
            if (p != null) {
                p.destroy();
            }
        }
        return str;
    }

    /**
     * Same report with no extra fields.
     */
    public static void report(String type, int errorCode, boolean readCrashInfo, boolean saveOnly) {
        report(type, errorCode, readCrashInfo, saveOnly, null);
    }

    /**
     * If the default plugin is installed, the report marks soinapk. Otherwise it records the
     * install state and, when installed, the plugin version, unless saveOnly is set, in which case
     * nothing is sent.
     */
    public static void report(String type, int errorCode, boolean readCrashInfo, boolean saveOnly, Map<String, String> extra) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("module", "tools");
            map.put("sdk_ver", Stats.getVersion());

            // On first use this creates the plugin, which can run its load path.
            QHVCToolsPlugin plugin = QHVCToolsPlugin.getInstance();

            if(plugin.isDefaultPluginInstalled()) {
                map.put("soinapk", "1");
            } else if(!saveOnly) {
                boolean isInstalled = plugin.isPluginInstalled();
                map.put("isInstall", isInstalled ? "1" : "0");
                if(isInstalled) {
                    map.put("pluginver", plugin.getPluginVersion());
                }
            } else {
                return;
            }

            String[] systemSupportAbis = PluginAbiHelper.getSystemSupportAbis();
            String abis = "";
            if(systemSupportAbis != null) {
                // Appends a dot after each ABI: arm64-v8a and armeabi-v7a give
                // arm64-v8a.armeabi-v7a. and a null array gives an empty string.
                for (int i = 0; i < systemSupportAbis.length; i++) {
                    abis += systemSupportAbis[i];
                    abis += ".";
                }
            }
            map.put("sover", Stats.getNativeVersion());
            map.put("fkey", type);
            map.put("relink", readCrashInfo ? "1" : "0");
            map.put("abi", abis);
            map.put("filesAttri", getFilesAttri());

            try {
                // A failure here only leaves out libmd5; the report is still sent.
                String versionSoFile = PluginDownloadHelper.getPluginDir("tools") + "/libtranscore.so";
                File soFile = new File(versionSoFile);
                if (soFile.exists()) {
                    String version_md5 = MD5.encryptMD5(soFile);
                    map.put("libmd5", version_md5);
                }
            } catch (Throwable t) {
            }
            if(null != extra) {
                // Added last, so extra entries override any standard key with the same name.
                map.putAll(extra);
            }
            Stats.notifyWithoutJni("debug", "soload", "405", errorCode, map);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
