/*
 * Exercises the cards of the opened page: showing a video, playing, buffering, tapping the
 * controls, seeking by bar and by drag, completing, and opening related links. It also covers one
 * player at a time across pages, network loss and return, and activity pause and resume. Each test
 * opens a fresh page in @Before and works from the pager's opening page, kept as today. Results
 * are read through Robolectric's shadows for icons, toasts, started intents and logged events.
 * Player time moves with the looper clock, while the progress label also needs tick's real sleep.
 */
package com.qh.mse.freevideo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.mse.freevideo.activity.FreeVideoActivity;
import com.qh.mse.freevideo.coffer.SlidingViewpager;
import com.qh.mse.freevideo.model.VideoModel;
import com.qh.mse.freevideo.view.impl.VideoContainer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCardTest {
    private ActivityController<FreeVideoActivity> controller;
    private FreeVideoActivity activity;
    private int today;

    @BeforeClass
    public static void server() throws Exception {
        Pages.server();
    }

    @Before
    public void open() throws Exception {
        controller = Pages.open();
        activity = controller.get();
        // The opening page is taken as today; earlier days are reached as today - 1.
        today = ((SlidingViewpager) activity.findViewById(R.id.video_main_view_vp)).getCurrentItem();
    }

    private VideoContainer card(VideoModel video) {
        return Pages.card(activity.getWindow().getDecorView(), video.title);
    }

    private static View view(VideoContainer card, int id) {
        return card.findViewById(id);
    }

    private static String text(VideoContainer card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int icon(VideoContainer card) {
        // Gives the resource id the button's drawable was built from, or 0 when it has none, so
        // that icons compare with R.mipmap ids.
        Drawable drawable = ((ImageView) card.findViewById(R.id.video_item_player_btn)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static String coverDescription(ImageView cover) {
        // Robolectric bitmaps carry a description of their source, and the cover counts as loaded
        // once that description no longer mentions the placeholder.
        return shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription();
    }

    private static boolean playing(VideoContainer card) {
        // A card counts as playing when its start button is hidden.
        return view(card, R.id.video_item_player_init_btn).getVisibility() == View.GONE;
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Events are read back from the log tag Qdas, and each message begins with the event name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qdas")) {
            events.add(item.msg);
        }
        return events;
    }

    private static boolean logged(String prefix) {
        for (String event : events()) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the player's one-second progress timer tick and the page handle it. */
    private static void tick() throws Exception {
        Pages.idleFor(10);
        // Advancing the looper alone does not move the label, so 1.5 s of wall-clock time passes
        // to make at least one one-second tick fall inside the pause.
        Thread.sleep(1500);
        Pages.idleFor(10);
    }

    private void start(VideoContainer card) {
        view(card, R.id.video_item_player_init_btn).performClick();
        // 200 ms of looper time covers the 100 ms preparation delay that Pages.open registers.
        Pages.idleFor(200);
    }

    private static void drag(View view, float fromX, float toX) {
        // A down, two moves and an up at 50 ms steps along the view's middle line, first halfway
        // and then to toX.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void cardShowsItsVideoPlaysSeeksAndCompletes() throws Exception {
        VideoModel video = Pages.videos(today).get(0);
        // Replaces this video's media info so that MEDIA_INFO_BUFFERING_START (701) is reported at
        // 20 s of playback and MEDIA_INFO_BUFFERING_END (702) at 21 s.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(video.video_length, 100);
        media.scheduleInfoAtOffset(20000, 701, 0);
        media.scheduleInfoAtOffset(21000, 702, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.video_play_url), media);
        VideoContainer card = card(video);
        assertEquals(video.title, text(card, R.id.video_item_player_title));
        assertEquals(video.desc, text(card, R.id.video_item_player_des));
        assertEquals("01:24", text(card, R.id.video_item_player_init_time));
        final ImageView cover = (ImageView) view(card, R.id.video_item_placeholder);
        assertTrue("the cover replaces the placeholder", Pages.idleUntil(10000, new Pages.Check() {
            @Override
            public boolean done() {
                return !coverDescription(cover).contains("placeholder");
            }
        }));

        start(card);
        assertTrue(playing(card));
        assertEquals(View.GONE, view(card, R.id.video_item_player_title).getVisibility());
        assertEquals(View.VISIBLE, view(card, R.id.video_item_player_progress_no_thumb).getVisibility());
        // Six seconds of player time and a tick make the left label read 00:06, while the right
        // label keeps the full 01:24.
        Pages.idleFor(6000);
        tick();
        assertEquals("00:06", text(card, R.id.video_item_player_progress_left_tv));
        assertEquals("01:24", text(card, R.id.video_item_player_progress_right_tv));
        assertTrue(events().toString(), logged("film003"));
        // At about 20.5 s the 20 s info has fired and the 21 s one has not, so the buffering label
        // shows; one more second hides it.
        Pages.idleFor(14500);
        assertEquals(View.VISIBLE, view(card, R.id.video_item_player_buffer_loading_tv).getVisibility());
        Pages.idleFor(1000);
        assertEquals(View.GONE, view(card, R.id.video_item_player_buffer_loading_tv).getVisibility());

        View gesture = view(card, R.id.video_item_player_gesture);
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point 20 ms apart counts as a tap, and 400 ms lets the
        // controls appear.
        gesture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gesture.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        Pages.idleFor(400);
        assertEquals("a tap shows the controls", View.VISIBLE, view(card, R.id.video_item_player_progress_parent).getVisibility());
        // The button toggles: the first click pauses and shows the play icon, and the second
        // resumes and shows pause.
        view(card, R.id.video_item_player_btn).performClick();
        assertEquals(R.mipmap.video_play, icon(card));
        view(card, R.id.video_item_player_btn).performClick();
        assertEquals(R.mipmap.video_pause, icon(card));

        SeekBar bar = (SeekBar) view(card, R.id.video_item_player_progress);
        // onStopTrackingTouch is called by hand, as the end of a drag on the bar would be.
        // Progress 50 gives 00:42 of the 84 s video, which is half its length.
        bar.setProgress(50);
        card.onStopTrackingTouch(bar);
        tick();
        assertEquals("00:42", text(card, R.id.video_item_player_progress_left_tv));

        // A drag of a quarter of the gesture view's width moves forward by a quarter of 84 s, so
        // 00:42 plus 21 s lands at 01:03. The up event must clear the static gestureInProgress
        // flag.
        drag(gesture, 0, gesture.getWidth() / 4f);
        assertFalse(com.qh.mse.freevideo.coffer.VideoGestureRelativeLayout.gestureInProgress);
        tick();
        assertEquals("01:03", text(card, R.id.video_item_player_progress_left_tv));

        // Running the looper for the whole length reaches completion from any position. The button
        // then shows the reload icon, and clicking it plays again.
        Pages.idleFor(video.video_length);
        assertEquals(View.VISIBLE, view(card, R.id.video_item_player_btn).getVisibility());
        assertEquals(R.mipmap.video_play_reload, icon(card));
        assertTrue(logged("film004"));
        view(card, R.id.video_item_player_btn).performClick();
        assertEquals(R.mipmap.video_pause, icon(card));
    }

    @Test
    public void completeMovieBarOpensTheRelatedUrlOrToasts() {
        VideoModel withLink = Pages.videos(today).get(0);
        VideoModel withoutLink = Pages.videos(today).get(1);
        // The second video has no related urls, which the toast branch needs.
        assertTrue(withoutLink.videoRelateUrls.isEmpty());
        view(card(withLink), R.id.video_item_player_complete_movie_bg).performClick();
        // Takes the intent that the click started through the application.
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(withLink.videoRelateUrls.get(0), opened.getDataString());
        assertTrue(logged("film006"));

        view(card(withoutLink), R.id.video_item_player_complete_movie_bg).performClick();
        Pages.idleFor(10);
        assertEquals("暂无相关视频地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingACardStopsTheOneThatPlaysOnAnyPage() {
        VideoContainer first = card(Pages.videos(today).get(0));
        VideoContainer second = card(Pages.videos(today).get(1));
        // Starting the second card stops the first one and shows its placeholder again.
        start(first);
        assertTrue(playing(first));
        start(second);
        assertTrue(playing(second));
        assertFalse(playing(first));
        assertEquals(View.VISIBLE, view(first, R.id.video_item_placeholder).getVisibility());

        SlidingViewpager pager = activity.findViewById(R.id.video_main_view_vp);
        // Leaving the page stops its card, and a card on the previous day's page can then play.
        // Starting today's card again stops that card across pages.
        pager.setCurrentItem(today - 1, false);
        Pages.idleFor(100);
        assertFalse("leaving the page stops its card", playing(second));
        VideoContainer yesterday = card(Pages.videos(today - 1).get(1));
        start(yesterday);
        assertTrue(playing(yesterday));
        pager.setCurrentItem(today, false);
        Pages.idleFor(100);
        start(second);
        assertTrue(playing(second));
        assertFalse(playing(yesterday));
    }

    @Test
    public void networkLostAndBackRebuildsThePlayingCardWhereItWas() throws Exception {
        VideoContainer card = card(Pages.videos(today).get(0));
        start(card);
        // 30 s of play and a tick put the label at 00:30 before the network drops.
        Pages.idleFor(30000);
        tick();
        assertEquals("00:30", text(card, R.id.video_item_player_progress_left_tv));

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus the connectivity broadcast stands for the loss, and a connected
        // Wi-Fi info plus a second broadcast stands for the return.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Pages.idleFor(10);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Cleared before the looper delivers the second broadcast, so the onPrepared check can
        // only match a player prepared after the return.
        ShadowLog.clear();
        Pages.idleFor(200);
        assertTrue("a new player was prepared", loggedBy("MediaPlayerWrapper", "onPrepared"));
        Pages.idleFor(5000);
        tick();
        // It went back to 35% of 84 s (29.4 s) and has played about five seconds since.
        String position = text(card, R.id.video_item_player_progress_left_tv);
        // Either 34 or 35 s is accepted, depending on where the timer's tick falls.
        assertTrue(position, position.matches("00:3[45]"));
        assertTrue(playing(card));
    }

    private static boolean loggedBy(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pagePauseAndResumeReachTheCards() {
        VideoContainer card = card(Pages.videos(today).get(0));
        start(card);
        // Pausing the activity pauses the playing card, which shows the play icon. After resume,
        // the player's disableRender message shows that the call reached the card.
        controller.pause();
        assertEquals(R.mipmap.video_play, icon(card));
        ShadowLog.clear();
        controller.resume();
        assertTrue(loggedBy("MediaPlayerWrapper", "disableRender not support. false"));
    }
}
