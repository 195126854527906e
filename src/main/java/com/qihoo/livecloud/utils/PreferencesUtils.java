/*
 * Opens one SharedPreferences file at construction and sends every read and write to it.
 */
package com.qihoo.livecloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in one private preferences file.
 */
public class PreferencesUtils {
    private final SharedPreferences preferences;

    public PreferencesUtils(Context context, String spName) {
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as empty text, the same as a stored empty value.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // commit writes before returning, and its boolean result is dropped.
        preferences.edit().putString(key, value).commit();
    }
}
