/*
 * Parses the whole config text and keeps only the player section's plugin_type, returning null
 * instead of throwing for any unusable input.
 */
package com.qihoo.livecloud.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "player" section of the cloud config. plugin_type: 0 cloud choice off, 1 system player,
 * 2 lite, 3 lite with recorder, 4 full, 5 full with recorder.
 */
public class PlayerSettings {
    private int plugin_type;

    /**
     * Null when the config is empty, not JSON, or has no player section.
     */
    public static PlayerSettings fromJsonStr(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject player = new JSONObject(json).optJSONObject("player");
            if (player == null) {
                return null;
            }
            PlayerSettings settings = new PlayerSettings();
            // A player section without plugin_type gives 0.
            settings.plugin_type = player.optInt("plugin_type", 0);
            return settings;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getPlugin_type() {
        return plugin_type;
    }
}
