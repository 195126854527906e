/*
 * Lazily builds a single OkHttp client with 15-second connect and read timeouts and hands the same
 * instance to every caller.
 */
package lannotec;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client of the plug-in, shared by its requests and its image loading.
 */
public final class HttpClientFactory {
    private static OkHttpClient client;

    /**
     * Synchronized so that concurrent first calls still create only one client and share its
     * connection pool.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
