/*
 * Receives the outcome of a NetworkClient request, always on the main thread.
 */
package lannotec;

import org.json.JSONObject;

public interface ResponseCallback {
    /** The answer's JSON, or null when it is not JSON. */
    void onResponse(JSONObject response);

    /** No answer: no connection or an HTTP error. */
    void onError();
}
