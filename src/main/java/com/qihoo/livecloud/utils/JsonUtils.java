/*
 * Null-tolerant wrappers: a null object yields the default or empty text instead of a
 * NullPointerException.
 */
package com.qihoo.livecloud.utils;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * The int under key, or def when it is missing or not a number.
     */
    public static int getJsonInt(JSONObject json, String key, int def) {
        // optInt also converts numeric text, so "42" under key gives 42.
        return json == null ? def : json.optInt(key, def);
    }

    /**
     * The value under key as text (an object comes back as its JSON), or "" when missing.
     */
    public static String getJsonString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key);
    }
}
