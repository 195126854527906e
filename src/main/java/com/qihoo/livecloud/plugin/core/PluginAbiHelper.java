/*
 * Reports ABI names three ways: a fixed name from getCurrentAbi, the native-library folders packed
 * inside the app's own APK, and the ABIs the device declares through Build. The APK scan reads the
 * zip entry list and keeps the folder name under "lib/". The three methods share no state and can
 * be called in any order.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 判断手机的abi类型
 */
public class PluginAbiHelper {

    private static final String TAG = "LiveCloudPlugin";

    private static String CURRENT_ABI;

    /**
     * Returns the same fixed ABI name whatever context is passed; the context is not read.
     */
    public static String getCurrentAbi(Context context) {
        return "armeabi-v7a";
    }

    private static Set<String> getApkSupportAbis(Context context) {
        ZipFile apkFile = null;
        try {
            // Opens the installed APK read-only from the application's source path; the finally
            // block closes it on every exit path.
            apkFile = new ZipFile(new File(context.getApplicationInfo().sourceDir), ZipFile.OPEN_READ);
            Enumeration<? extends ZipEntry> entries = apkFile.entries();
            if (entries == null) {
                Logger.e(TAG, "FATAL! Couldn't open application apk!");
                return null;
            }

            // A set keeps each ABI once, since every library in the same folder yields the same
            // name.
            Set<String> abis = new HashSet<String>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry == null) {
                    continue;
                }
                if (entry.getName().startsWith("lib/")) {
                    // Example: "lib/arm64-v8a/libfoo.so" becomes "arm64-v8a/libfoo.so", then is
                    // cut at the first slash to "arm64-v8a"; a name with no further slash is kept
                    // whole.
                    String abi = entry.getName().substring(4);
                    int pos = abi.indexOf("/");
                    if (pos > 0) {
                        abi = abi.substring(0, pos);
                    }
                    abis.add(abi);
                }
            }

            for (String abi : abis) {
                Logger.d(TAG, "Apk support abi: " + abi);
            }
            return abis;
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.e(TAG, "FATAL! Couldn't find any abi!");
        } finally {
            if (apkFile != null) {
                try {
                    apkFile.close();
                } catch (IOException e) {
                    // pass
                }
            }
        }
        return null;
    }

    /**
     * android 5.0以上的手机可以使用Build.SUPPORTED_ABIS获取所有abi type
     * 5.0以下的手机可以使用Build.CPU_ABI和Build.CPU_ABI2
     */
    public static String[] getSystemSupportAbis() {
        // On API 21 and above a non-empty SUPPORTED_ABIS is returned as it is; otherwise the older
        // CPU_ABI fields are used, and an empty CPU_ABI2 is left out so the array has one or two
        // entries.
        if (Build.VERSION.SDK_INT >= 21) {
            // android 5.0以上
            if (Build.SUPPORTED_ABIS.length > 0) {
                return Build.SUPPORTED_ABIS;
            }
        }
        if (TextUtils.isEmpty(Build.CPU_ABI2)) {
            return new String[]{Build.CPU_ABI};
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }
}
