/*
 * Computes where plug-ins are unpacked and staged, picks the primary or backup server by attempt
 * number, and fetches files over HttpURLConnection. fetchText reads a small body into memory as
 * UTF-8 text, while download streams a body into a file and reports progress. Both go through
 * open, which rejects every status but 200 with HttpError, and through copy, which moves 8 KB
 * chunks and checks for cancellation between them. The class keeps no state: every path is rebuilt
 * from PluginConfig on each call.
 */
package com.qihoo.livecloud.plugin.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.CancellationException;

/**
 * Where plug-ins live and how their files are fetched. Each plug-in is unpacked into its own
 * folder under the plug-in root; an update waits beside it in "<plugin>@<version>".
 */
public class PluginDownloadHelper {
    /**
     * Used for both the connect and the read timeout, so a stalled server fails after 15 s of
     * silence rather than 15 s in all.
     */
    private static final int TIMEOUT_MS = 15000;

    /** The root of all plug-ins, inside PluginConfig's install folder. */
    public static String getPluginDir() {
        return new File(PluginConfig.getInstallDir(), "livecloud_plugins").getAbsolutePath();
    }

    /** The folder the installed plug-in's libraries are loaded from. */
    public static String getPluginDir(String plugin) {
        return getPluginDir() + File.separator + plugin;
    }

    static File getStagedDir(String plugin, String version) {
        return new File(getPluginDir(), plugin + "@" + version);
    }

    /**
     * The base URL of the plug-in files: the backup server from attempt RETRY_COUNT_SWITCH_BACKUP
     * on.
     */
    static String getBaseUrl(int attempt) {
        return attempt >= PluginConfig.RETRY_COUNT_SWITCH_BACKUP
                ? PluginConfig.URL_BACKUP_PLUGIN_CONFIG : PluginConfig.URL_PLUGIN_CONFIG;
    }

    /**
     * No listener is passed and the total is -1, so copy reports nothing and never cancels; the
     * whole body is held in memory.
     */
    static String fetchText(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(connection.getInputStream(), body, -1, null);
            return new String(body.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Saves url into dest, telling running the progress (0-100) against size when it is known;
     * throws CancellationException as soon as running is cancelled.
     */
    static void download(String url, File dest, long size, PluginRunningListener running) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // A size of 0 or less falls back to Content-Length. When the server sends none, that
            // is -1, and copy then reports only 0 and 100.
            long total = size > 0 ? size : connection.getContentLength();
            // The plug-in root may not exist yet on a first install.
            dest.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(dest)) {
                copy(connection.getInputStream(), out, total, running);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request. Any code other than 200 becomes HttpError, which the
        // installer counts as a config or download error rather than a network error.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new HttpError("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** The server answered, but not with the file. */
    static final class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }

    /**
     * Closes only the input; the caller owns and closes out. On cancellation the file is left
     * partly written, and the installer deletes it.
     */
    private static void copy(InputStream in, OutputStream out, long total, PluginRunningListener running) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int read;
        try {
            if (running != null) {
                running.onProgress(0);
            }
            while ((read = in.read(buffer)) != -1) {
                // Checked before each chunk is written, so a cancel takes effect within one 8 KB
                // read.
                if (running != null && running.isCancelled()) {
                    throw new CancellationException();
                }
                out.write(buffer, 0, read);
                done += read;
                if (running != null && total > 0) {
                    // For example, 4096 of 10000 bytes gives 40. The cap keeps a body longer than
                    // the announced size from reporting more than 100.
                    running.onProgress((int) Math.min(100, done * 100 / total));
                }
            }
            if (running != null) {
                // Sent even when the total is unknown, so a listener always sees the end of a
                // completed copy.
                running.onProgress(100);
            }
        } finally {
            in.close();
        }
    }
}
