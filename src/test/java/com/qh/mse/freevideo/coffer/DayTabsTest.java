/*
 * Checks that the day tabs and the pager stay in step and log their events. A tab tap, a finger
 * swipe on the pager, and the tab strip coming to rest all move both to the same day. It also
 * checks that a holder rebound to the last tab ignores taps, and that DottedLine follows a new
 * size. Events come from the Qdas tag, filtered by name, and the log is cleared before each action
 * so that only that action's events count.
 */
package com.qh.mse.freevideo.coffer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.qh.mse.freevideo.Pages;
import com.qh.mse.freevideo.R;
import com.qh.mse.freevideo.activity.FreeVideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import lannotec.ChannelRepository;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DayTabsTest {

    @BeforeClass
    public static void server() throws Exception {
        Pages.server();
    }

    private static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qdas")) {
            // The trailing space stops a name from also matching a longer name with the same
            // start.
            if (item.msg.startsWith(name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** A finger drag across the pager to the page on the left, then its settling frames. */
    private static void swipeRight(SlidingViewpager pager) {
        // Eight moves of a tenth of the width each, 16 ms apart, carry the finger from 10% to 90%
        // of the width. Each of the 60 frames then advances the looper 16 ms and calls
        // computeScroll, so the pager runs through its settling scroll.
        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float width = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width * 0.1f, y, 0));
        for (int step = 1; step <= 8; step++) {
            time += 16;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, width * (0.1f + 0.1f * step), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 16, MotionEvent.ACTION_UP, width * 0.9f, y, 0));
        for (int frame = 0; frame < 60; frame++) {
            Pages.idleFor(16);
            pager.computeScroll();
        }
    }

    private static String day(int position) {
        return ChannelRepository.getChannel(position).ChannelPosition;
    }

    @Test
    public void tabsAndPagerFollowEachOtherAndReportTheirEvents() throws Exception {
        FreeVideoActivity activity = Pages.open().get();
        SlidingViewpager pager = activity.findViewById(R.id.video_main_view_vp);
        RecyclerTabLayout tabs = activity.findViewById(R.id.video_main_indicator);
        int today = pager.getCurrentItem();
        ShadowLog.clear();

        // Tapping the previous day's tab moves the pager there once the looper runs and
        // computeScroll is called. It logs one film008, one film001 and one film002, the last
        // naming that day's first video, and ChannelRepository.currentChannelIndex follows.
        RecyclerView.ViewHolder yesterday = tabs.findViewHolderForAdapterPosition(today - 1);
        yesterday.itemView.findViewById(R.id.pager_title_container).performClick();
        Pages.idleFor(500);
        pager.computeScroll();
        assertEquals(today - 1, pager.getCurrentItem());
        assertEquals("[film008 {video_day=" + day(today - 1) + "}]", events("film008").toString());
        assertEquals("[film001 {video_day=" + day(today - 1) + "}]", events("film001").toString());
        assertEquals(1, events("film002").size());
        assertTrue(events("film002").get(0).contains("video_title=" + Pages.videos(today - 1).get(0).title));
        assertEquals(today - 1, ChannelRepository.currentChannelIndex);

        ShadowLog.clear();
        // A rightward swipe goes back one more page, and the tab selection follows it.
        swipeRight(pager);
        assertEquals(today - 2, pager.getCurrentItem());
        assertEquals("the tab follows the swipe", today - 2, tabs.adapter.getSelectedPosition());
        assertEquals("[film001 {video_day=" + day(today - 2) + "}]", events("film001").toString());

        ShadowLog.clear();
        // The listener is called directly, as if the strip came to rest after a 10 px scroll. The
        // day then held in ChannelRepository.currentChannelIndex is selected in both the tabs and
        // the pager and is logged once as film005.
        tabs.scrollListener.onScrolled(tabs, 10, 0);
        tabs.scrollListener.onScrollStateChanged(tabs, RecyclerView.SCROLL_STATE_IDLE);
        Pages.idleFor(500);
        pager.computeScroll();
        assertEquals(1, events("film005").size());
        int centred = ChannelRepository.currentChannelIndex;
        assertTrue(events("film005").get(0).contains(day(centred)));
        assertEquals(centred, pager.getCurrentItem());
        assertEquals(centred, tabs.adapter.getSelectedPosition());
    }

    @Test
    public void theComingDayTabTakesNoTapEvenInAReusedHolder() throws Exception {
        FreeVideoActivity activity = Pages.open().get();
        SlidingViewpager pager = activity.findViewById(R.id.video_main_view_vp);
        RecyclerTabLayout tabs = activity.findViewById(R.id.video_main_indicator);
        int today = pager.getCurrentItem();
        // Rebinds the previous day's holder to the last position, as recycling would; a tap on it
        // must leave the pager on today and log no film008.
        RecyclerTabLayout.PagerTabAdapter adapter = (RecyclerTabLayout.PagerTabAdapter) tabs.adapter;
        RecyclerTabLayout.PagerTabAdapter.TitleViewHolder reused =
                (RecyclerTabLayout.PagerTabAdapter.TitleViewHolder) tabs.findViewHolderForAdapterPosition(today - 1);
        adapter.bindViewHolder(reused, adapter.getItemCount() - 1);
        ShadowLog.clear();

        reused.itemView.findViewById(R.id.pager_title_container).performClick();
        Pages.idleFor(500);
        pager.computeScroll();
        assertEquals(today, pager.getCurrentItem());
        assertTrue(events("film008").isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dottedLineRedrawsAlongItsNewSizeOnly() {
        // A 100 by 10 view colours pixel (50,0). After a relayout to 10 by 100 and a cleared
        // bitmap, (0,50) is coloured and (50,0) stays clear.
        DottedLine line = new DottedLine(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        line.layout(0, 0, 100, 10);
        line.draw(new Canvas(bitmap));
        assertNotEquals(0, bitmap.getPixel(50, 0));
        line.layout(0, 0, 10, 100);
        bitmap.eraseColor(Color.TRANSPARENT);
        line.draw(new Canvas(bitmap));
        assertNotEquals(0, bitmap.getPixel(0, 50));
        assertEquals("no line is left from the earlier size", 0, bitmap.getPixel(50, 0));
    }
}
