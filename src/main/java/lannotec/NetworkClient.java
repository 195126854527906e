/*
 * Sends GET requests through the shared OkHttp client and parses each answer as JSON. Every
 * outcome is posted to the main looper, so callbacks never run on OkHttp's threads or
 * synchronously inside request, even when the URL is invalid.
 */
package lannotec;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests whose answers come back on the main thread.
 */
public final class NetworkClient {
    private static final NetworkClient instance = new NetworkClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NetworkClient getInstance() {
        return instance;
    }

    /** Sends url with params added to its query. */
    public void request(String url, Map<String, String> params, final ResponseCallback callback) {
        // parse returns null for a URL it cannot read, which goes straight to onError.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            deliver(callback, null, true);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Parameters are encoded and appended, so any query already in url is kept.
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = new Request.Builder().url(builder.build()).build();
        HttpClientFactory.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body drains and closes it; a missing body counts as empty text.
                String body = response.body() == null ? "" : response.body().string();
                // Any status outside 200 to 299 is an error, whatever the body says.
                if (!response.isSuccessful()) {
                    deliver(callback, null, true);
                    return;
                }
                JSONObject json;
                try {
                    // An empty or non-JSON body throws here, so a successful answer can still
                    // reach onResponse with null.
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    json = null;
                }
                deliver(callback, json, false);
            }
        });
    }

    private void deliver(final ResponseCallback callback, final JSONObject json, final boolean error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error) {
                    callback.onError();
                } else {
                    callback.onResponse(json);
                }
            }
        });
    }
}
