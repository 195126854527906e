/*
 * Runs one upload per call on a fresh thread. uploadFile reads the block count from the token with
 * blocksOf and takes either uploadForm or uploadBlocks. Both build POSTs with open, pull file
 * bytes with read, and pass every reply through answer. answer turns a reply into the file's URL
 * or throws UploadException, and uploadFile maps that, or any other IO or runtime failure, onto
 * listener.onFailed. Uploads share nothing but the immutable baseUrl.
 */
package com.qihoo.livecloud.upload.core;

import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.tools.UrlSafeEncode;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.utils.UploadError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Client of the upload server at host. A form token (no blocks) sends the file in one multipart
 * POST to /upload; a block token sends it in that many parts to /upload/block, then POSTs
 * /upload/commit. The server answers {"errno":0,"data":{"url":...}}; anything else is a failure.
 * Uploads run on their own thread.
 */
public class LiveCloudUploadManager {
    /**
     * These codes go into UploadError: ERROR_IO for exceptions thrown while uploading, and
     * ERROR_REFUSED when the server replied but answer rejected the reply.
     */
    public static final int ERROR_IO = -1;
    public static final int ERROR_REFUSED = -2;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Each multipart part opens with "--" plus this value, and the body ends with it followed by
     * "--".
     */
    private static final String BOUNDARY = "----LiveCloudUpload";

    private final String baseUrl;

    public LiveCloudUploadManager(String host) {
        baseUrl = host.startsWith("http") ? host : "http://" + host;
    }

    /**
     * Returns at once; the listener's callbacks all run on the new thread, not the caller's.
     */
    public void uploadFile(final File file, final String token, final LiveCloudUploadConfig config,
                           final OnUploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = blocksOf(token) > 0 ? uploadBlocks(file, token, config, listener)
                            : uploadForm(file, token, config, listener);
                    listener.onSuccess(url);
                } catch (UploadException e) {
                    // UploadException is an IOException, so this clause must stay before the
                    // IOException one to keep its own code.
                    listener.onFailed(new UploadError(e.code, e.getMessage()));
                } catch (IOException | RuntimeException e) {
                    // String.valueOf turns a null message into the text "null".
                    listener.onFailed(new UploadError(ERROR_IO, String.valueOf(e.getMessage())));
                }
            }
        }, "LiveCloudUpload").start();
    }

    /**
     * Decodes the last colon-separated part of the token (the policy in UploadUtil's layout) as
     * URL-safe Base64 JSON; a token without colons is decoded whole. Any failure, or a policy
     * without blocks, yields 0, which sends the upload down the form route.
     */
    private static int blocksOf(String token) {
        String[] parts = token.split(":");
        try {
            byte[] policy = URLSafeBase64.decode(parts[parts.length - 1]);
            return new JSONObject(new String(policy, UTF_8)).optInt("blocks", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The multipart body goes in this order: the token field, each config field, the file part,
     * then the closing boundary.
     */
    private String uploadForm(File file, String token, LiveCloudUploadConfig config, OnUploadListener listener) throws IOException {
        HttpURLConnection connection = open(baseUrl + "/upload");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = connection.getOutputStream();
        writeField(out, "token", token);
        for (String[] field : config.fields()) {
            writeField(out, field[0], field[1]);
        }
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(UTF_8));
        byte[] content = read(file, 0, (int) file.length());
        out.write(content);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
        out.close();
        // Progress is reported once, after the body is written but before the reply is read, so a
        // full count can still be followed by onFailed.
        listener.onProgress(content.length, content.length);
        return answer(connection);
    }

    private String uploadBlocks(File file, String token, LiveCloudUploadConfig config, OnUploadListener listener) throws IOException {
        int blocks = blocksOf(token);
        long total = file.length();
        // Ceiling division makes the blocks cover the whole file: a total of 10 with 3 blocks
        // gives 4, so the blocks are 4, 4 and 2 bytes.
        long blockSize = (total + blocks - 1) / blocks;
        // token and rid go in the query of every block request and of the commit.
        String query = "?token=" + UrlSafeEncode.encode(token) + "&rid=" + UrlSafeEncode.encode(config.getRid());
        long sent = 0;
        for (int index = 0; index < blocks; index++) {
            int size = (int) Math.min(blockSize, total - sent);
            HttpURLConnection connection = open(baseUrl + "/upload/block" + query + "&index=" + index);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(read(file, sent, size));
            out.close();
            // Only checks the reply. A refusal throws and skips the later blocks, and the URL in a
            // block reply is ignored.
            answer(connection);
            sent += size;
            listener.onProgress(sent, total);
            listener.onBlockProgress(index + 1, blocks);
        }
        // The commit body is url-encoded: blocks first, then each config field with its value
        // encoded and its name left as it is.
        StringBuilder form = new StringBuilder("blocks=" + blocks);
        for (String[] field : config.fields()) {
            form.append('&').append(field[0]).append('=').append(UrlSafeEncode.encode(field[1]));
        }
        HttpURLConnection connection = open(baseUrl + "/upload/commit" + query);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes(UTF_8));
        out.close();
        return answer(connection);
    }

    /**
     * Every request is a POST with a body, connecting within 15 s and waiting up to 30 s on each
     * read.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    private static void writeField(OutputStream out, String name, String value) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes(UTF_8));
    }

    /**
     * Reads exactly size bytes from offset. If the file is shorter, readFully throws EOFException,
     * which reaches the listener as ERROR_IO.
     */
    private static byte[] read(File file, long offset, int size) throws IOException {
        byte[] data = new byte[size];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(data);
        }
        return data;
    }

    /** The uploaded file's URL from the server's answer. */
    private static String answer(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Codes of 400 and up carry their body on the error stream, which can be null; the text is
        // then empty.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
        }
        String text = new String(body.toByteArray(), UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            // Success needs exactly HTTP 200 and errno 0. A missing errno counts as -1, so a 200
            // reply without it is refused.
            if (code == HttpURLConnection.HTTP_OK && json.optInt("errno", -1) == 0) {
                JSONObject data = json.optJSONObject("data");
                // A success without a data object yields an empty URL rather than a failure.
                return data == null ? "" : data.optString("url");
            }
            // The message is errmsg when present, otherwise "errno" with the number, e.g. "errno
            // 5".
            throw new UploadException(ERROR_REFUSED, json.optString("errmsg", "errno " + json.optInt("errno", -1)));
        } catch (org.json.JSONException e) {
            // A body that is not JSON, such as an HTML error page, gives a message made of the
            // HTTP code and the raw text.
            throw new UploadException(ERROR_REFUSED, "HTTP " + code + ": " + text);
        }
    }

    /**
     * Being an IOException, it passes through the upload methods' throws clauses while carrying a
     * code for UploadError.
     */
    private static final class UploadException extends IOException {
        final int code;

        UploadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
