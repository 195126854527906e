/*
 * Parses the upload part of the cloud config into a block-upload threshold and a queue count.
 * fromJsonString starts from the defaults and replaces each one only with a positive value taken
 * from the "upload" object. An empty string, text that is not a JSON object, or a missing section
 * all leave both defaults as they are.
 */
package com.qihoo.livecloud.upload.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "upload" section of the cloud config: above file_size_threshold (in thousands of bytes) a
 * file goes up in queue_num blocks. Missing or bad values keep the defaults.
 */
public class SDKUploadControl {
    /**
     * The defaults: 1024 for the threshold and 3 for the queue count.
     */
    private long fileSizeThreshold = 1024;
    private int queueNum = 3;

    public static SDKUploadControl fromJsonString(String cloudJson) {
        SDKUploadControl control = new SDKUploadControl();
        if (TextUtils.isEmpty(cloudJson)) {
            return control;
        }
        try {
            // If the root is not an object, a JSONException is thrown and the defaults stand. An
            // "upload" entry that is missing or not an object returns null here.
            JSONObject upload = new JSONObject(cloudJson).optJSONObject("upload");
            if (upload != null) {
                // A missing or non-numeric value falls back to the current default.
                long threshold = upload.optLong("file_size_threshold", control.fileSizeThreshold);
                int queue = upload.optInt("queue_num", control.queueNum);
                // Zero and negative values are ignored. For example,
                // {"upload":{"file_size_threshold":0,"queue_num":5}} gives 1024 and 5.
                if (threshold > 0) {
                    control.fileSizeThreshold = threshold;
                }
                if (queue > 0) {
                    control.queueNum = queue;
                }
            }
        } catch (JSONException e) {
            // the defaults stand
        }
        return control;
    }

    public long getFileSizeThreshhold() {
        return fileSizeThreshold;
    }

    public int getQueueNum() {
        return queueNum;
    }
}
