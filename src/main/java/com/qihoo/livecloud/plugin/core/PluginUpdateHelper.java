/*
 * Drives a plug-in's whole life: install or stage a version, switch to a staged update, load its
 * native libraries, and remove it. checkInstallOrUpdatePlugin fetches a JSON description through
 * PluginDownloadHelper, downloads and md5-checks the zip, then unpacks it either into the live
 * folder (type 0) or into a staged folder that updatePlugin later renames into place. The
 * installed version lives in preferences under the plug-in's name, and an empty value marks it as
 * not installed. Which plug-ins are loaded or built in is tracked only in memory for the process.
 * Install results are reported through SoErrorReport and the log.
 */
package com.qihoo.livecloud.plugin.core;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.SoErrorReport;
import com.qihoo.livecloud.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs, updates, loads and removes plug-ins. A plug-in is described on the plug-in server by
 * "<plugin>_<version>_<abi>.json" ({"version", "file", "md5", "size"}); its zip is downloaded,
 * checked against the md5 and unpacked into its folder. The installed version of each plug-in is
 * kept in preferences; what is built in or loaded is kept in memory.
 */
public class PluginUpdateHelper {
    private static final String TAG = "LiveCloudPlugin";
    private static final String SP_NAME = "livecloud.plugin";

    /**
     * Install and download failures are positive codes; failures from loading, switching versions
     * or removing files are negative.
     */
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_CONFIG = 3;
    public static final int ERROR_DOWNLOAD = 4;
    public static final int ERROR_MD5 = 5;
    public static final int ERROR_UNZIP = 6;
    public static final int ERROR_CANCELLED = 7;
    public static final int ERROR_NOT_INSTALLED = -2;
    public static final int ERROR_LOAD = -3;
    public static final int ERROR_FILES = -4;

    /**
     * Changed only by setDefaultPluginInstalled, and never consulted by isPluginInstalled or
     * loadPlugin.
     */
    private static final Set<String> sDefaultInstalled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Filled by loadPlugin after every library has loaded, and cleared by removePlugin when the
     * installed version goes. It is not kept across restarts.
     */
    private static final Set<String> sLoaded = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Needs PluginConfig's application context to be set before any version is read or written.
     */
    private static PreferencesUtils prefs() {
        return new PreferencesUtils(PluginConfig.getAppContext(), SP_NAME);
    }

    public static String getPluginVersion(String plugin) {
        return prefs().getString(plugin);
    }

    public static boolean isDefaultPluginInstalled(String plugin) {
        return sDefaultInstalled.contains(plugin);
    }

    public static void setDefaultPluginInstalled(String plugin, boolean installed) {
        if (installed) {
            sDefaultInstalled.add(plugin);
        } else {
            sDefaultInstalled.remove(plugin);
        }
    }

    /**
     * With a null version: whether any version is installed. Otherwise whether that version is
     * installed or waits as a downloaded update.
     */
    public static boolean isPluginInstalled(String plugin, String version) {
        String installed = getPluginVersion(plugin);
        // Counts as installed only when preferences name a version and its folder exists, so a
        // deleted folder or a cleared entry each read as not installed.
        boolean current = !installed.isEmpty() && new File(PluginDownloadHelper.getPluginDir(plugin)).isDirectory();
        if (version == null) {
            return current;
        }
        return (current && installed.equals(version)) || PluginDownloadHelper.getStagedDir(plugin, version).isDirectory();
    }

    public static boolean isPluginLoaded(String plugin) {
        return sLoaded.contains(plugin);
    }

    /**
     * Fetches the description, downloads and checks the zip and unpacks it: a first install
     * (type 0) becomes the installed version, an update (type 1) waits for updatePlugin. Returns 0
     * when installed, 1 when it already was, else one of the ERROR_ codes.
     */
    public static int checkInstallOrUpdatePlugin(String plugin, String version, int type, int attempt,
                                                 ILiveCloudPlugin.PluginDownloadListener listener,
                                                 PluginRunningListener running) {
        // A first install checks for any version, so type 0 returns 1 when some other version is
        // already installed. An update checks only for the exact version.
        if (isPluginInstalled(plugin, type == 0 ? null : version)) {
            return 1;
        }
        String base = PluginDownloadHelper.getBaseUrl(attempt);
        String abi = PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext());
        String file;
        String md5;
        long size;
        try {
            // For example, plug-in "p" at version "2.0" fetches base + "p_2.0_<abi>.json".
            JSONObject description = new JSONObject(PluginDownloadHelper.fetchText(base + plugin + "_" + version + "_" + abi + ".json"));
            file = description.getString("file");
            md5 = description.getString("md5");
            // A missing size gives -1, which makes download fall back to Content-Length.
            size = description.optLong("size", -1);
        } catch (PluginDownloadHelper.HttpError | JSONException e) {
            return fail(SoErrorReport.KEY_PLUGIN_DOWNLOAD_CONFIG, ERROR_CONFIG, plugin, e);
        } catch (IOException e) {
            return fail(SoErrorReport.KEY_PLUGIN_NETWORK, ERROR_NETWORK, plugin, e);
        }
        // The zip is written in the plug-in root, and the finally below removes it on every path,
        // including success and cancellation.
        File zip = new File(PluginDownloadHelper.getPluginDir(), plugin + "@" + version + ".zip");
        try {
            // An absolute http(s) address is used as given; any other name is resolved against the
            // same server as the description.
            PluginDownloadHelper.download(file.startsWith("http") ? file : base + file, zip, size, running);
            // MD5 gives lower-case hex, so an upper-case md5 in the description still matches. An
            // unreadable zip digests to "", which fails the check.
            if (!md5.equalsIgnoreCase(MD5.encryptMD5(zip))) {
                return fail(SoErrorReport.KEY_PLUGIN_DOWNLOAD_ZIP, ERROR_MD5, plugin, null);
            }
            File target = type == 0 ? new File(PluginDownloadHelper.getPluginDir(plugin))
                    : PluginDownloadHelper.getStagedDir(plugin, version);
            try {
                unzip(zip, target);
            } catch (IOException e) {
                // Removes a half-unpacked folder, so neither isPluginInstalled nor updatePlugin
                // mistakes it for a usable version.
                delete(target);
                return fail(SoErrorReport.KEY_PLUGIN_DECIPHERING, ERROR_UNZIP, plugin, e);
            }
            // The version is written only after a good unpack, so preferences never name a live
            // folder that failed to unpack.
            if (type == 0) {
                prefs().putString(plugin, version);
            }
            return 0;
        } catch (CancellationException e) {
            // Cancellation is not logged or reported as a failure.
            return ERROR_CANCELLED;
        } catch (IOException e) {
            return fail(SoErrorReport.KEY_PLUGIN_DOWNLOAD_ZIP, ERROR_DOWNLOAD, plugin, e);
        } finally {
            zip.delete();
        }
    }

    /**
     * Logs, reports the key and code, and returns the code, so a caller can end with return
     * fail(...). The cause may be null, as it is for an md5 mismatch.
     */
    private static int fail(String key, int code, String plugin, Exception cause) {
        Logger.e(TAG, plugin + " install failed, " + key + " " + code + (cause == null ? "" : ": " + cause.getMessage()));
        SoErrorReport.report(key, code, false, false);
        return code;
    }

    /**
     * Any previous contents of target are wiped first. Entries are flattened to their last name,
     * so "lib/x/libfoo.so" becomes target/libfoo.so and entries with the same name overwrite each
     * other. That flat layout is what loadPlugin scans.
     */
    private static void unzip(File zip, File target) throws IOException {
        delete(target);
        if (!target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                File out = new File(target, new File(entry.getName()).getName());
                try (InputStream in = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Makes a downloaded update the installed version. The plug-in must not be loaded.
     */
    public static int updatePlugin(String plugin, String version) {
        // The old folder is deleted before the rename, and preferences change only after the
        // rename succeeds.
        File staged = PluginDownloadHelper.getStagedDir(plugin, version);
        if (!staged.isDirectory()) {
            // Nothing staged: already on that version means nothing to switch.
            return version.equals(getPluginVersion(plugin)) ? 0 : ERROR_NOT_INSTALLED;
        }
        File current = new File(PluginDownloadHelper.getPluginDir(plugin));
        delete(current);
        if (!staged.renameTo(current)) {
            return ERROR_FILES;
        }
        prefs().putString(plugin, version);
        return 0;
    }

    /**
     * Loads every lib*.so of the installed plug-in; 0 when all load, else a negative code.
     */
    public static int loadPlugin(String plugin) {
        if (!isPluginInstalled(plugin, null)) {
            return ERROR_NOT_INSTALLED;
        }
        // Only the top level of the folder is read, in whatever order the file system lists it.
        File[] libraries = new File(PluginDownloadHelper.getPluginDir(plugin)).listFiles();
        boolean found = false;
        if (libraries != null) {
            for (File library : libraries) {
                if (library.getName().startsWith("lib") && library.getName().endsWith(".so")) {
                    found = true;
                    try {
                        System.load(library.getAbsolutePath());
                    } catch (Throwable t) {
                        Logger.e(TAG, plugin + " load " + library.getName() + " failed: " + t.getMessage());
                        // Stops at the first failure. Libraries that already loaded stay loaded,
                        // but the plug-in is not marked as loaded.
                        return ERROR_LOAD;
                    }
                }
            }
        }
        if (!found) {
            // A folder with no lib*.so files counts as a load failure, not as an empty success.
            return ERROR_LOAD;
        }
        sLoaded.add(plugin);
        return 0;
    }

    /**
     * Removes a version (the installed one and any waiting update of it), or with a null version
     * every version. 0 when nothing of it is left.
     */
    public static int removePlugin(String plugin, String version) {
        String installed = getPluginVersion(plugin);
        boolean ok = true;
        if (version == null || version.equals(installed)) {
            ok = delete(new File(PluginDownloadHelper.getPluginDir(plugin)));
            // The entry is cleared even if deleting the folder failed, so the plug-in reads as not
            // installed either way.
            prefs().putString(plugin, "");
            sLoaded.remove(plugin);
        }
        File[] staged = new File(PluginDownloadHelper.getPluginDir()).listFiles();
        if (staged != null) {
            for (File dir : staged) {
                // With a null version the prefix also matches leftover "p@<version>.zip" files in
                // the root. With a given version only the exact staged folder name matches.
                if (version == null ? dir.getName().startsWith(plugin + "@") : dir.getName().equals(plugin + "@" + version)) {
                    ok &= delete(dir);
                }
            }
        }
        return ok ? 0 : ERROR_FILES;
    }

    /** Drops what a failed install left behind. */
    public static void clearPluginConfig(String plugin, String version) {
        // The removal result is discarded.
        removePlugin(plugin, version);
    }

    /**
     * Deletes depth first. Failures on children are ignored and only the final delete decides the
     * result, which is true when the file is gone or never existed. For a plain file listFiles
     * gives null, so it is deleted directly.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
