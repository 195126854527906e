/*
 * post starts a new thread for each call, and send does the whole exchange on it. It encodes the
 * form body, writes it with a fixed length, and reads the status, then reads the body in chunks,
 * reporting each chunk's size before the final text. All callbacks therefore run on that worker
 * thread rather than the caller's.
 */
package com.qihoo.livecloud.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * One form-encoded POST, sent on its own thread. A 200 answer goes to onSuccess with the body;
 * any other status or an I/O error goes to onFailed (the status, or -1).
 */
public class LCHttpPost {
    private static final int TIMEOUT_MS = 15000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String url;
    private final LiveCloudHttpParam param;
    private final HttpCallBack callBack;

    public LCHttpPost(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
        this.url = url;
        this.param = param;
        this.callBack = callBack;
    }

    public void post() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "LCHttpPost").start();
    }

    private void send() {
        HttpURLConnection connection = null;
        try {
            // A null param sends an empty body.
            byte[] body = (param == null ? "" : param.toFormBody()).getBytes(UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is known in advance, so the body is streamed with a fixed Content-Length
            // instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The error body is not read; only the status and its message reach the callback.
                callBack.onFailed(code, connection.getResponseMessage());
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // onProgressAdd gets the bytes of each read, not a running total: a 10000-byte body
            // read in 4096-byte chunks may report 4096, 4096 and 1808.
            while ((read = in.read(buffer)) != -1) {
                result.write(buffer, 0, read);
                callBack.onProgressAdd(read);
            }
            in.close();
            callBack.onSuccess(new String(result.toByteArray(), UTF_8));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text null.
            callBack.onFailed(-1, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path: success, error status and exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
