/*
 * Builds the list of day tabs from a window of two day keys. Each calendar day from start through
 * end becomes one tab, keyed yyyyMMdd and labelled with month and day, and the final tab's label
 * also gets the opening hour.
 */
package com.qh.mse.freevideo.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A day tab: its label (Channel) and its day key, yyyyMMdd (ChannelPosition).
 */
public class ChannelModel {
    public String Channel;
    public String ChannelPosition;

    /**
     * One channel per day from start to end. The last is the coming day; its label says at which
     * hour it opens. Bad days give no channels.
     */
    public static List<ChannelModel> combinationChannel(String start, String end, int hour) {
        List<ChannelModel> channels = new ArrayList<>();
        // Locale.US keeps the key in ASCII digits whatever the device locale; the label uses
        // Chinese month and day characters.
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat label = new SimpleDateFormat("M月d日", Locale.CHINA);
        Calendar day = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        try {
            day.setTime(key.parse(start));
            last.setTime(key.parse(end));
        } catch (ParseException | NullPointerException e) {
            return channels;
        }
        // Inclusive at both ends: start equal to end gives one tab, and start after end gives
        // none. Adding one to DAY_OF_MONTH rolls over month and year ends.
        while (!day.after(last)) {
            ChannelModel channel = new ChannelModel();
            channel.ChannelPosition = key.format(day.getTime());
            channel.Channel = label.format(day.getTime());
            channels.add(channel);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Only the last tab gets the hour: with hour 8 its label ends in 8 and the hour character.
        // An empty list is left as it is.
        if (!channels.isEmpty()) {
            ChannelModel coming = channels.get(channels.size() - 1);
            coming.Channel = coming.Channel + hour + "点";
        }
        return channels;
    }
}
