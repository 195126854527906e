/*
 * Checks page rules that need no full load: how a day range becomes tabs, how the list answer
 * fills the per-day video cache, the page count and channel bounds, the duration format, the 360
 * dp scaling of every activity, and cloning of an image request wrapper. Several tests read or
 * reset static state in ChannelRepository, so each test fills what it reads before reading it.
 */
package com.qh.mse.freevideo;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qh.mse.freevideo.model.ChannelModel;
import com.qh.mse.freevideo.model.VideoModel;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import lannotec.ChannelPagerAdapter;
import lannotec.ChannelRepository;
import lannotec.ContainerType;
import lannotec.ManagerHolder;
import lannotec.ManagerSingleton;
import lannotec.TimeFormatter;
import lannotec.TranscodeHelper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        Pages.server();
    }

    @Test
    public void dayWindowGivesOneTabPerDayAndTheComingDayCarriesItsHour() {
        // A four-day range across a year boundary, inclusive at both ends, gives four tabs.
        // ChannelPosition keeps the day string and Channel holds the label, and only the last
        // day's label carries the hour that was passed in (20).
        List<ChannelModel> days = ChannelModel.combinationChannel("20261230", "20270102", 20);
        assertEquals(4, days.size());
        assertEquals("20261230", days.get(0).ChannelPosition);
        assertEquals("12月30日", days.get(0).Channel);
        assertEquals("20270101", days.get(2).ChannelPosition);
        assertEquals("1月2日20点", days.get(3).Channel);
        // A one-day range gives one tab. A start after the end, or a null start, gives an empty
        // list instead of an error.
        assertEquals(1, ChannelModel.combinationChannel("20261230", "20261230", 8).size());
        assertTrue(ChannelModel.combinationChannel("20261231", "20261230", 8).isEmpty());
        assertTrue(ChannelModel.combinationChannel(null, "20261230", 8).isEmpty());
    }

    @Test
    public void listAnswerFilesEachDaysVideos() throws Exception {
        // Parsing fills the window fields on the returned model. As a side effect, it files each
        // day's list into ChannelRepository.videoMapCache under the day string, and a day with an
        // empty array still gets an empty entry.
        VideoModel window = VideoModel.createFromJsonString(new JSONObject("{\"errno\":0,\"data\":{\"start\":\"20261214\","
                + "\"end\":\"20261216\",\"hour\":9,\"list\":{\"20261214\":[{\"title\":\"a\",\"desc\":\"d\",\"video_length\":61000,"
                + "\"cover\":\"http://c\",\"video_play_url\":\"http://v\",\"video_relate_urls\":[\"http://r1\",\"http://r2\"]}],"
                + "\"20261215\":[]}}}"));
        assertEquals("20261214", window.start);
        assertEquals("20261216", window.end);
        assertEquals(9, window.hour);
        VideoModel video = ChannelRepository.videoMapCache.get("20261214").get(0);
        assertEquals("a", video.title);
        // video_length stays in milliseconds: 61000 reads back unchanged.
        assertEquals(61000, video.video_length);
        assertEquals("http://v", video.video_play_url);
        assertEquals("[http://r1, http://r2]", video.videoRelateUrls.toString());
        assertEquals(ContainerType.CT1.typeId, video.type);
        assertTrue(ChannelRepository.videoMapCache.get("20261215").isEmpty());
        // An answer without data leaves start null instead of throwing.
        assertNull(VideoModel.createFromJsonString(new JSONObject("{\"errno\":0}")).start);
    }

    @Test
    public void pagesAreOneFewerThanTabsAndOutOfRangeChannelsAreNull() {
        // A fresh adapter has no pages, while an eight-day range gives seven pages.
        ChannelPagerAdapter adapter = new ChannelPagerAdapter(RuntimeEnvironment.getApplication());
        assertEquals(0, adapter.getCount());
        adapter.items.addAll(ChannelModel.combinationChannel("20261210", "20261217", 20));
        assertEquals(7, adapter.getCount());
        ChannelRepository.channels.clear();
        ChannelRepository.channels.addAll(adapter.items);
        // getChannel returns null outside 0..size-1: with eight channels, -1 and 8 give null and 7
        // gives the last day.
        assertNull(ChannelRepository.getChannel(-1));
        assertNull(ChannelRepository.getChannel(8));
        assertEquals("20261217", ChannelRepository.getChannel(7).ChannelPosition);
    }

    @Test
    public void durationsReadAsMinutesAndSecondsOrHours() {
        // Milliseconds are cut to whole seconds, so 999 ms shows zero, and 84000 ms is 1 min 24 s.
        // From one hour up, an unpadded hour field is added, so 3605000 ms reads as 1 h 0 min 5 s.
        assertEquals("00:00", TimeFormatter.formatDuration(999));
        assertEquals("01:24", TimeFormatter.formatDuration(84000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599999));
        assertEquals("1:00:05", TimeFormatter.formatDuration(3605000));
    }

    @Test
    public void everyPageIsScaledToThreeHundredSixtyDpEvenAfterTheMetricsAreReset() {
        // A first activity is built, and then switching to landscape resets the display metrics. A
        // later activity must still have density equal to width in pixels over 360, so a 720 px
        // wide screen gives density 2.
        Robolectric.buildActivity(FreeVideoActivity.class).setup();
        RuntimeEnvironment.setQualifiers("+land");
        Activity later = Robolectric.buildActivity(FreeVideoActivity.class).setup().get();
        DisplayMetrics metrics = later.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels / 360f, metrics.density, 0.001f);
    }

    @Test
    public void aClonedImageRequestIsItsOwnCopy() {
        // clone must return a new wrapper that holds its own request, not the original's.
        ManagerHolder holder = ManagerSingleton.getInstance().createHolder(RuntimeEnvironment.getApplication());
        TranscodeHelper.RequestWrapper<?> wrapper = new TranscodeHelper.RequestWrapper<>(holder.manager.load("http://covers.example/a.png"), holder.context);
        TranscodeHelper.RequestWrapper<?> copy = (TranscodeHelper.RequestWrapper<?>) wrapper.clone();
        assertNotSame(wrapper, copy);
        assertNotSame(wrapper.request, copy.request);
    }
}
