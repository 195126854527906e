/*
 * Drives the channel page against the stub server. It checks the tab and pager layout on first
 * load, the texts shown for a server error and a lost connection and the retry icon, the 30-minute
 * reload rule on restart, and an answer that narrows the list to one day while a card is playing.
 */
package com.qh.mse.freevideo;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qh.mse.freevideo.coffer.RecyclerTabLayout;
import com.qh.mse.freevideo.coffer.SlidingViewpager;
import com.qh.mse.freevideo.model.VideoModel;
import com.sun.net.httpserver.HttpExchange;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Map;

import lannotec.ChannelRepository;
import lannotec.HttpClientFactory;
import lannotec.SharedPrefs;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {
    /**
     * The host whose stub handler the tests replace to control the list answer.
     */
    private static final String VIDEO_HOST = "gw.freevideo-api.example";

    @BeforeClass
    public static void server() throws Exception {
        Pages.server();
    }

    private static String loadText(FreeVideoActivity activity) {
        return ((TextView) activity.findViewById(R.id.video_main_load_text)).getText().toString();
    }

    private static boolean loadShown(FreeVideoActivity activity) {
        return activity.findViewById(R.id.video_main_load_bg).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageLoadsOneTabPerDayAndOpensOnToday() throws Exception {
        FreeVideoActivity activity = Pages.open().get();
        int days = ChannelRepository.channels.size();
        // The default stub answer gives eight days of tabs.
        assertEquals(8, days);
        SlidingViewpager pager = activity.findViewById(R.id.video_main_view_vp);
        // The pager has one page fewer than there are tabs, and it opens on the second-to-last,
        // today.
        assertEquals(days - 1, pager.getAdapter().getCount());
        assertEquals(days - 2, pager.getCurrentItem());
        RecyclerTabLayout tabs = activity.findViewById(R.id.video_main_indicator);
        assertEquals(days, tabs.getAdapter().getItemCount());

        // The last tab may not be laid out yet, so the strip is scrolled and the looper idled
        // before it is read again.
        RecyclerView.ViewHolder last = tabs.findViewHolderForAdapterPosition(days - 1);
        if (last == null) {
            tabs.scrollToPosition(days - 1);
            Pages.idleFor(100);
            last = tabs.findViewHolderForAdapterPosition(days - 1);
        }
        TextView lastTitle = last.itemView.findViewById(R.id.indicator_title);
        // The last tab, which has no pager page, is greyed and takes no clicks, while today's tab
        // does.
        assertTrue(lastTitle.getText().toString().endsWith("20点"));
        assertEquals(Color.parseColor("#BBBCBF"), lastTitle.getCurrentTextColor());
        assertFalse(last.itemView.findViewById(R.id.pager_title_container).hasOnClickListeners());
        RecyclerView.ViewHolder today = tabs.findViewHolderForAdapterPosition(days - 2);
        assertTrue(today.itemView.findViewById(R.id.pager_title_container).hasOnClickListeners());
        assertNotNull(Pages.card(activity.getWindow().getDecorView(), Pages.videos(days - 2).get(0).title));

        activity.findViewById(R.id.video_main_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorsAndLostConnectionShowTheirTextsAndTheIconRetries() throws Exception {
        final StubServer server = Pages.server();
        // Every list request now gets a nonzero errno, which the page must show as its
        // request-failed text.
        server.addHandler(VIDEO_HOST, new StubServer.Handler() {
            @Override
            public void handle(StubServer stub, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
                StubServer.sendJson(exchange, "{\"errno\":3,\"errmsg\":\"list not ready\"}");
            }
        });
        final FreeVideoActivity activity = Robolectric.buildActivity(FreeVideoActivity.class).setup().get();
        assertTrue(Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() {
                return loadText(activity).equals("数据请求失败，请稍后重试");
            }
        }));
        assertTrue(loadShown(activity));

        server.removeHandler(VIDEO_HOST);
        String port = System.getProperty("http.proxyPort");
        // Port 1 refuses connections, so the retry fails as lost network. Evicting pooled
        // connections keeps an already open one from being reused.
        System.setProperty("http.proxyPort", "1");
        HttpClientFactory.getClient().connectionPool().evictAll();
        activity.findViewById(R.id.video_main_load).performClick();
        // The loading text appears at once on click, before any answer arrives.
        assertEquals("数据加载中，请稍后…", loadText(activity));
        assertTrue(Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() {
                return loadText(activity).equals("请检查网络");
            }
        }));

        // With the port restored and the default handler back, a retry loads and hides the
        // overlay.
        System.setProperty("http.proxyPort", port);
        activity.findViewById(R.id.video_main_load).performClick();
        assertTrue(Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() {
                return !loadShown(activity);
            }
        }));
    }

    @Test
    public void restartReloadsOnlyAfterThirtyMinutes() throws Exception {
        ActivityController<FreeVideoActivity> controller = Pages.open();
        FreeVideoActivity activity = controller.get();
        // A restart shortly after loading must not reload.
        controller.pause().stop().restart().start().resume();
        assertFalse("a fresh list is kept", loadShown(activity));

        // The stored request time is moved 31 minutes back, so the next restart counts the list as
        // stale.
        SharedPrefs.getInstance().prefs.edit()
                .putLong("key_request_time", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        controller.pause().stop().restart();
        // The overlay shows already on restart, before start and resume.
        assertTrue(loadShown(activity));
        assertEquals("数据加载中，请稍后…", loadText(activity));
        controller.start().resume();
        final FreeVideoActivity page = activity;
        assertTrue(Pages.idleUntil(20000, new Pages.Check() {
            @Override
            public boolean done() {
                return !loadShown(page);
            }
        }));
        long requested = SharedPrefs.getInstance().prefs.getLong("key_request_time", 0);
        // A reload stores a new request time, here within the last minute.
        assertTrue(System.currentTimeMillis() - requested < 60000);
    }

    @Test
    public void anAnswerWithOneDayOpensOnItsTabAndTheCardStillPlayingGoesOn() throws Exception {
        FreeVideoActivity activity = Pages.open().get();
        VideoModel video = Pages.videos(ChannelRepository.channels.size() - 2).get(0);
        // Starts playback on today's first card before the list is reloaded.
        Pages.card(activity.getWindow().getDecorView(), video.title).findViewById(R.id.video_item_player_init_btn).performClick();
        Pages.server().addHandler(VIDEO_HOST, new StubServer.Handler() {
            @Override
            public void handle(StubServer stub, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
                // The list answer now covers a single day.
                StubServer.sendJson(exchange, "{\"errno\":0,\"data\":{\"start\":\"20261217\",\"end\":\"20261217\",\"hour\":20}}");
            }
        });
        try {
            final FreeVideoActivity page = activity;
            activity.findViewById(R.id.video_main_load).performClick();
            assertTrue(Pages.idleUntil(20000, new Pages.Check() {
                @Override
                public boolean done() {
                    return !loadShown(page);
                }
            }));
        } finally {
            // Removed in finally so later tests get the default answer even when the wait fails.
            Pages.server().removeHandler(VIDEO_HOST);
        }
        assertEquals(1, ChannelRepository.channels.size());
        RecyclerTabLayout tabs = activity.findViewById(R.id.video_main_indicator);
        // With one day left, that day's tab is selected at position 0.
        assertEquals(0, ((RecyclerTabLayout.TabAdapter<?>) tabs.getAdapter()).getSelectedPosition());

        // Idling, a real pause and the video's own length let playback run on after the reload;
        // the test passes only if none of this throws.
        Pages.idleFor(10000);
        Thread.sleep(1500);
        Pages.idleFor(video.video_length);
    }
}
