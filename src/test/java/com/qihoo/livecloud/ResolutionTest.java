/*
 * Tests resolution switching. ResolutionMgr opens a second PlayerControl on the new URL, with a
 * session id derived from the play id and a signed config. It reports back through
 * OnSwitchListener as an error, an opened player or a timeout. PlayMonitor is fed playback
 * statistics and decides whether an adaptive switch is wanted. Recorder turns each listener call
 * into a string in a bounded blocking queue, so tests can poll it with a timeout.
 */
package com.qihoo.livecloud;

import android.content.Context;

import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.resolution.PlayMonitor;
import com.qihoo.livecloud.resolution.ResolutionMgr;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ResolutionTest {

    private static class Recorder implements ResolutionMgr.OnSwitchListener {
        /**
         * Ten slots cover the few events each test expects; add throws if the queue is full.
         */
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        PlayerControl timedOut;

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code + " " + msg);
        }

        @Override
        public void onPlayerOpened(long jpHandle, PlayerControl jpPlayer, LiveCloudConfig cloudConfig, int seekTo, String newUrl) {
            events.add("opened " + newUrl);
        }

        @Override
        public void openLiveTimeout(long playerId, PlayerControl secondPlayer, LiveCloudConfig secondPlayerConfig, String newUrl) {
            // Keeps the second player so the test can inspect what it was opened with.
            timedOut = secondPlayer;
            events.add("timeout " + newUrl);
        }
    }

    /**
     * Only the cid varies between tests, and it decides which path the switch takes; uid and sid
     * are fixed.
     */
    private static LiveCloudConfig config(String cid) {
        LiveCloudConfig config = new LiveCloudConfig();
        config.setCid(cid);
        config.setUid("user");
        config.setSid("session");
        return config;
    }

    @Test
    public void switchOpensASignedSecondPlayerAndEndsOnItsTimeout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolutionMgr manager = new ResolutionMgr();
        Recorder listener = new Recorder();
        // With cid live_yingshi, a seek of 1500 and adaptive off, the switch ends in
        // openLiveTimeout for the new URL.
        manager.switchResolution(context, new LiveCloudPlayer(), config("live_yingshi"), "p", null, 2,
                "http://cdn/hd.m3u8", 1500, listener, false, 500);

        assertEquals("timeout http://cdn/hd.m3u8", listener.events.poll(5, TimeUnit.SECONDS));
        PlayerControl control = listener.timedOut;
        // The second player was started at seek 1500 with sid "p__switch_1", which is the play id
        // "p" followed by "__switch_1" for this first switch.
        assertTrue(control.started);
        assertEquals(1500, control.seekTo);
        assertEquals("p__switch_1", control.sid);
        LiveCloudConfig second = control.config;
        // The expected sign is the MD5 of "channel__" + cid + "sn__" + new URL + a fixed suffix.
        // ts must be the current time in seconds, within 5.
        assertEquals(MD5.encryptMD5("channel__live_yingshisn__http://cdn/hd.m3u8SIGN_KEY_YINGSHI_PLACEHOLDER"), second.getSign());
        assertTrue(Math.abs(Long.parseLong(second.getTs()) - System.currentTimeMillis() / 1000) < 5);
        // The timeout is also recorded on the second player's prepareStatus.
        assertEquals(ResolutionMgr.PrepareStatus.OPEN_LIVE_TIMEOUT, manager.getSecondPlayer().prepareStatus);
    }

    @Test
    public void adaptiveSwitchClosesTheSlowPlayerAndBadInputIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolutionMgr manager = new ResolutionMgr();
        Recorder listener = new Recorder();
        // With cid "other" and adaptive on, the switch fails with code -2 and a message starting
        // "playerId: ".
        manager.switchResolution(context, new LiveCloudPlayer(), config("other"), "p", null, 1,
                "http://cdn/sd.m3u8", 0, listener, true, 500);
        String event = listener.events.poll(5, TimeUnit.SECONDS);
        assertTrue(event, event.startsWith("error -2 playerId: "));
        // Clean-up can lag the error, so the status is polled for up to about a second until it
        // returns to INVALID. The second player's control is then null.
        for (int i = 0; i < 50 && manager.getSwitchStatus() != ResolutionMgr.SwitchStatus.INVALID; i++) {
            Thread.sleep(20);
        }
        assertEquals(ResolutionMgr.SwitchStatus.INVALID, manager.getSwitchStatus());
        assertNull(manager.getSecondPlayer().control);

        // An empty URL is refused at once with "input param invalid".
        manager.switchResolution(context, new LiveCloudPlayer(), config("other"), "p", null, 1,
                "", 0, listener, true, 500);
        assertEquals("error -2 input param invalid", listener.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void playMonitorWantsASwitchOnlyWhenCacheKeepsFallingMidVideo() {
        Context context = RuntimeEnvironment.getApplication();
        PlayMonitor monitor = new PlayMonitor();
        // Playing source index 0 of two. The position stat gives a duration of 60000 and a
        // position of 20000.
        monitor.stat(PlayMonitor.STAT_DATA_SOURCE, 0, 0, new String[]{"sd", "hd"});
        monitor.stat(PlayMonitor.STAT_PLAY_POSITION, 60000, 20000, null);
        // After cache sizes 8000, 7000 and then 6000 no switch is wanted yet. Adding 6500 makes
        // needSwitchResolution true.
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 8000, 0, null);
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 7000, 0, null);
        assertFalse(monitor.needSwitchResolution(context, true));
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 6000, 0, null);
        assertFalse(monitor.needSwitchResolution(context, true));
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 6500, 0, null);
        assertTrue(monitor.needSwitchResolution(context, true));

        // At 55000 of 60000 the remaining time is too short, so the answer is false.
        monitor.stat(PlayMonitor.STAT_PLAY_POSITION, 60000, 55000, null);
        assertFalse("too close to the end", monitor.needSwitchResolution(context, true));
        monitor.stat(PlayMonitor.STAT_PLAY_POSITION, 60000, 20000, null);
        // On index 1 of two sources there is no next source to switch to.
        monitor.stat(PlayMonitor.STAT_DATA_SOURCE, 1, 0, new String[]{"sd", "hd"});
        assertFalse("no next source", monitor.needSwitchResolution(context, true));
        monitor.stat(PlayMonitor.STAT_DATA_SOURCE, 0, 0, new String[]{"sd", "hd"});
        // A switch result clears the history, so adaptive mode says false again, while the call
        // with false still returns true.
        monitor.stat(PlayMonitor.STAT_PLAYER_SWITCH_RESULT, 0, 0, null);
        assertFalse("reset after a switch", monitor.needSwitchResolution(context, true));
        assertTrue(monitor.needSwitchResolution(context, false));
    }
}
