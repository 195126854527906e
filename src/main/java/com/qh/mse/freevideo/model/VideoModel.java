/*
 * Parses the video-list answer in one pass. createFromJsonString returns a VideoModel that carries
 * only the day window, while the videos themselves go into ChannelRepository.videoMapCache as one
 * list per day key, each video built by fromJson. Every video is also a row model of type CT1, so
 * the same class serves both as window and as row.
 */
package com.qh.mse.freevideo.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lannotec.ChannelRepository;
import lannotec.ContainerType;

/**
 * One video of a day, and the video-list answer it is read from: the day window (start and end
 * day, yyyyMMdd, and the hour the next day opens) and each day's videos.
 */
public class VideoModel extends BaseModel {
    public String title;
    public String desc;
    public String cover;
    public String video_play_url;
    /** Milliseconds. */
    public int video_length;
    /**
     * Starts empty, never null, so callers can iterate it even when the JSON has no related list.
     */
    public List<String> videoRelateUrls = new ArrayList<>();
    /**
     * The positions and reporting flags are not read from JSON; they stay 0 and false until other
     * code sets them.
     */
    public int pagerPosition;
    public int viewPosition;
    public boolean isEffectiveTimeDotting;
    public boolean isPlayCompleteDotting;

    /**
     * Filled only on the window object; videos built by fromJson leave them null and 0.
     */
    public String start;
    public String end;
    public int hour;

    public VideoModel() {
        type = ContainerType.CT1.typeId;
    }

    /**
     * Reads the window from "data" and files each day's videos of "data.list" in
     * ChannelRepository.videoMapCache under the day key.
     */
    public static VideoModel createFromJsonString(JSONObject response) {
        VideoModel window = new VideoModel();
        JSONObject data = response.optJSONObject("data");
        // With no data object, start and end stay null and hour stays 0, which
        // ChannelModel.combinationChannel turns into no tabs.
        if (data == null) {
            return window;
        }
        // optString gives an empty string for a missing key, and hour defaults to 0.
        window.start = data.optString("start");
        window.end = data.optString("end");
        window.hour = data.optInt("hour");
        JSONObject days = data.optJSONObject("list");
        if (days != null) {
            // The keys of list are day keys; their order does not matter, since each goes into the
            // cache under its own key.
            for (Iterator<String> keys = days.keys(); keys.hasNext(); ) {
                String day = keys.next();
                JSONArray videos = days.optJSONArray(day);
                List<VideoModel> models = new ArrayList<>();
                // A day whose value is not an array still gets an empty list in the cache.
                for (int i = 0; videos != null && i < videos.length(); i++) {
                    models.add(fromJson(videos.optJSONObject(i)));
                }
                // Days absent from this answer are not touched here, so their earlier lists stay
                // in the cache.
                ChannelRepository.videoMapCache.put(day, models);
            }
        }
        return window;
    }

    private static VideoModel fromJson(JSONObject json) {
        VideoModel video = new VideoModel();
        video.title = json.optString("title");
        video.desc = json.optString("desc");
        video.cover = json.optString("cover");
        video.video_play_url = json.optString("video_play_url");
        // A missing length reads as 0.
        video.video_length = json.optInt("video_length");
        JSONArray related = json.optJSONArray("video_relate_urls");
        for (int i = 0; related != null && i < related.length(); i++) {
            video.videoRelateUrls.add(related.optString(i));
        }
        return video;
    }
}
