/*
 * Shared test helpers. They start the stub server once per JVM, run Robolectric's main looper
 * until a check holds or for a set span, open the page, and find day videos and their cards. open
 * also registers each cached video's length with ShadowMediaPlayer, so players created later
 * prepare with that duration.
 */
package com.qh.mse.freevideo;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qh.mse.freevideo.model.VideoModel;
import com.qh.mse.freevideo.view.impl.VideoContainer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import lannotec.ChannelRepository;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the page against the stub server, as the host would; call server() before the app starts. */
public final class Pages {
    /**
     * One server is shared by every test class in the JVM, and synchronized creation keeps two
     * callers from starting two.
     */
    private static StubServer server;

    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            // Serves the files under src/test/resources/stubdata.
            server = StubServer.startForThisJvm(new File("src/test/resources/stubdata"));
        }
        return server;
    }

    public interface Check {
        boolean done() throws Exception;
    }

    /**
     * Polls check, running the main looper and sleeping 20 ms between polls so work from other
     * threads can post back. Returns true as soon as check holds, even on the first poll, and
     * false once the wall-clock deadline has passed.
     */
    public static boolean idleUntil(long timeoutMs, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!check.done()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    public static void idleFor(long ms) {
        // Advances the looper clock by ms and runs everything due in that span, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the page and waits until its load cover is gone; media lengths come from the list. */
    public static ActivityController<FreeVideoActivity> open() throws Exception {
        // setup() takes the activity through create, start and resume before the wait begins.
        final ActivityController<FreeVideoActivity> controller = Robolectric.buildActivity(FreeVideoActivity.class).setup();
        assertTrue(idleUntil(20000, new Check() {
            @Override
            public boolean done() {
                return controller.get().findViewById(R.id.video_main_load_bg).getVisibility() == View.GONE;
            }
        }));
        // Runs after loading, so videoMapCache is filled; each video gets its own length and a 100
        // ms preparation delay.
        for (List<VideoModel> videos : ChannelRepository.videoMapCache.values()) {
            for (VideoModel video : videos) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.video_play_url),
                        new ShadowMediaPlayer.MediaInfo(video.video_length, 100));
            }
        }
        return controller;
    }

    /** The videos of the day tab at position. */
    public static List<VideoModel> videos(int position) {
        // position must be a valid channel index, since getChannel returns null outside the
        // channel range.
        return ChannelRepository.videoMapCache.get(ChannelRepository.getChannel(position).ChannelPosition);
    }

    /** The card that shows the video with this title, or null. */
    public static VideoContainer card(View root, String title) {
        // A VideoContainer is matched by its own title view and is not searched further. Other
        // groups are searched depth-first, and the first match in child order wins.
        if (root instanceof VideoContainer) {
            TextView titleView = root.findViewById(R.id.video_item_player_title);
            return title.contentEquals(titleView.getText()) ? (VideoContainer) root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                VideoContainer card = card(((ViewGroup) root).getChildAt(i), title);
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }
}
