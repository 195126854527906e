/*
 * Exercises MediaPlayerWrapper, the engine the builder returns here, over Robolectric's
 * MediaPlayer shadow. Each test registers sources with fixed durations and drives the player
 * through data source, prepare, start, pause, seek, stop and release. The main looper's clock is
 * advanced with idleFor so the shadow's callbacks fire, and listen records those callbacks as
 * strings in events. The wrong-state tests check the codes the wrapper returns instead of playing.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String URL = "http://media.example/clip.mp4";
    /**
     * Synchronized because callbacks such as progress may be reported from a thread other than the
     * test's.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(context).setAppId("free_video").setAppVersion("7.1.0").build());
        // Registered for every test: the clip lasts 10000 ms and has a 100 ms preparation delay in
        // the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    /**
     * Advances the main looper's clock by ms and runs everything due in that span, including the
     * shadow player's scheduled events.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void listen(IQHVCPlayerAdvanced player) {
        player.setOnPreparedListener(new IQHVCPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                events.add("prepared");
            }
        });
        player.setOnProgressChangeListener(new IQHVCPlayer.onProgressChangeListener() {
            @Override
            public void onProgressChange(int handle, int total, int progress) {
                events.add("progress " + total);
            }
        });
        player.setOnSeekCompleteListener(new IQHVCPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(int handle) {
                events.add("seeked");
            }
        });
        player.setOnCompletionListener(new IQHVCPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(int handle) {
                events.add("completed");
            }
        });
        player.setOnErrorListener(new IQHVCPlayer.OnErrorListener() {
            @Override
            public boolean onError(int handle, int what, int extra) {
                events.add("error " + what);
                // Returning true reports the error as handled; the broken-source test expects no
                // completion to follow.
                return true;
            }
        });
    }

    @Test
    public void builderGivesTheMediaPlayerEngineThatPlaysAVodSource() throws Exception {
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(context);
        assertTrue(player instanceof MediaPlayerWrapper);
        listen(player);
        Map<String, Object> options = new HashMap<>();
        options.put("com.qihoo.videocloud.QHVCPlayer.decodeMode", 10);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, URL, "25990001", "", options));
        assertEquals(0, player.prepareAsync());
        // 200 ms of looper time covers the 100 ms preparation delay.
        idle(200);
        assertTrue(events.contains("prepared"));
        assertEquals(10000, player.getDuration());

        assertEquals(0, player.start());
        assertTrue(player.isPlaying());
        // The first report carries the total of 10000. Each round sleeps 100 ms of real time and
        // then advances the looper 100 ms, for up to 40 rounds.
        for (int i = 0; i < 40 && !events.contains("progress 10000"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(events.toString(), events.contains("progress 10000"));

        assertEquals(0, player.pause());
        assertTrue(player.isPaused());
        // Seeking to 9000 while paused leaves 1000 ms of the 10000 ms clip, which the 1500 ms idle
        // below plays through to completion.
        assertEquals(0, player.seekTo(9000, true));
        idle(100);
        assertTrue(events.contains("seeked"));
        assertEquals(9000, player.getCurrentPosition());
        assertEquals(0, player.start());
        idle(1500);
        assertTrue(events.contains("completed"));
        assertFalse(player.isPlaying());

        // After completion a seek starts playback again and still returns 0.
        assertEquals("a seek after completion plays again", 0, player.seekTo(1));
        assertTrue(player.isPlaying());
        assertEquals(0, player.stop());
        player.release();
        // After release, start returns 1007, the same code it returns before any source is set.
        assertEquals(1007, player.start());
    }

    @Test
    public void wrongStatesAndSourcesGetTheirCodes() {
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(context);
        listen(player);
        // Without a data source, each state-changing call returns 1007.
        assertEquals(1007, player.start());
        assertEquals(1007, player.prepareAsync());
        assertEquals(1007, player.seekTo(10));
        // A live play type for this URL and an empty URL both return 1006.
        assertEquals(1006, player.setDataSource(IQHVCPlayer.PLAYTYPE_LIVE, URL, "c"));
        assertEquals(1006, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, "", "c"));

        // The shadow throws IOException for this source; setDataSource returns 1008 instead of
        // letting the exception escape.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/missing.mp4"), new java.io.IOException("not found"));
        assertEquals(1008, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, "http://media.example/missing.mp4", "c"));

        IQHVCPlayerAdvanced broken = QHVCPlayerBuilder.getInstance().getPlayer(context);
        listen(broken);
        String failing = "http://media.example/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 50);
        // Schedules error what=100 with extra 1 at 500 ms into playback; idling 600 ms after start
        // passes that point.
        info.scheduleErrorAtOffset(500, 100, 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), info);
        assertEquals(0, broken.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, failing, "c"));
        assertEquals(0, broken.prepareAsync());
        idle(100);
        assertEquals(0, broken.start());
        idle(600);
        assertTrue(events.toString(), events.contains("error 100"));
        assertFalse(events.contains("completed"));
        // After the error, start is refused with 1007.
        assertEquals(1007, broken.start());
    }

    @Test
    public void releaseWithoutStopFreesTheDecodeSurface() {
        MediaPlayerWrapper player = (MediaPlayerWrapper) QHVCPlayerBuilder.getInstance().getPlayer(context);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, URL, "c"));
        player.setSurface("view", new SurfaceTexture(1));
        // The private Surface the wrapper holds after setSurface has been given a texture.
        Surface decode = ReflectionHelpers.getField(player, "mSurfaceRead");
        assertTrue(decode.isValid());
        player.release();
        // release alone, without a preceding stop, must leave that Surface invalid.
        assertFalse(decode.isValid());
    }
}
