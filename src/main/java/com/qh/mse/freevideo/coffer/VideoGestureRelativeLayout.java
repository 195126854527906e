/*
 * Classifies each touch sequence once, at its first scroll, then reports every later scroll of
 * that sequence to the listener as the same kind until the finger lifts. Touches reach the
 * detector only while intercept is set; otherwise the layout behaves like a plain RelativeLayout
 * and its children get the events. scrollMode is the per-sequence state: onDown clears it,
 * onScroll sets it, and onTouchEvent clears it again on up or cancel, which also ends a seek and
 * clears the shared gestureInProgress flag.
 */
package com.qh.mse.freevideo.coffer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Turns touches on the player into gestures: tap, double tap, a horizontal drag to seek, and a
 * vertical drag on the left half for brightness or the right half for volume. While a seek drag
 * runs, gestureInProgress tells the pager to keep its hands off.
 */
public class VideoGestureRelativeLayout extends RelativeLayout {
    public static boolean isGestureEnabled = true;
    /**
     * Static, so it is shared by every instance and readable from outside this view; only a seek
     * drag sets it, and it clears on up or cancel of any intercepted sequence.
     */
    public static boolean gestureInProgress;

    /**
     * Kinds of the current drag; NONE means the sequence has not scrolled yet.
     */
    private static final int NONE = 0;
    private static final int FF_REW = 1;
    private static final int BRIGHTNESS = 2;
    private static final int VOLUME = 3;

    private GestureListener listener;
    private boolean intercept;
    private int scrollMode = NONE;
    private final GestureDetector detector;

    public interface GestureListener {
        void onDown(MotionEvent e);

        void onSingleTapGesture(MotionEvent e);

        void onDoubleTapGesture(MotionEvent e);

        void onFF_REWGesture(MotionEvent firstDown, MotionEvent secondDown, float distanceX, float distanceY);

        void onEndFF_REW(MotionEvent e);

        void onVolumeGesture(MotionEvent firstDown, MotionEvent secondDown, float distanceX, float distanceY);

        void onBrightnessGesture(MotionEvent firstDown, MotionEvent secondDown, float distanceX, float distanceY);
    }

    public VideoGestureRelativeLayout(Context context) {
        this(context, null);
    }

    public VideoGestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch starts unclassified, so the next drag may pick a different kind
                // than the last one.
                scrollMode = NONE;
                if (listener != null) {
                    listener.onDown(e);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
                // The kind is fixed by the first scroll event only; a drag that starts sideways
                // stays a seek even if it later turns vertical.
                if (scrollMode == NONE) {
                    // Ties go to seeking: distanceX 5 and distanceY 5 give FF_REW.
                    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                        scrollMode = FF_REW;
                        gestureInProgress = true;
                    } else {
                        // The side comes from where the finger first went down, not where it is
                        // now; on a view 1080 pixels wide, a touch at x 300 is below 540 and gives
                        // BRIGHTNESS.
                        scrollMode = first.getX() < getWidth() / 2f ? BRIGHTNESS : VOLUME;
                    }
                }
                // The distances are GestureDetector's change since the previous scroll event,
                // previous minus current, so a finger moving right gives a negative distanceX.
                if (listener != null) {
                    if (scrollMode == FF_REW) {
                        listener.onFF_REWGesture(first, current, distanceX, distanceY);
                    } else if (scrollMode == BRIGHTNESS) {
                        listener.onBrightnessGesture(first, current, distanceX, distanceY);
                    } else {
                        listener.onVolumeGesture(first, current, distanceX, distanceY);
                    }
                }
                return true;
            }
        });
    }

    public void setVideoGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    /** While true, this view takes the touches on the player. */
    public void setInterceptTouchEvent(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While intercept is set the children never see touches, and every event goes to
        // onTouchEvent below.
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without intercept the detector is not fed, so no gesture callbacks fire and scrollMode
        // keeps whatever value it had.
        if (!intercept) {
            return super.onTouchEvent(event);
        }
        // The detector must see the up event as well, since it needs it to recognise taps and
        // double taps.
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // onEndFF_REW fires only for a seek; brightness and volume drags end with no call.
            if (scrollMode == FF_REW && listener != null) {
                listener.onEndFF_REW(event);
            }
            scrollMode = NONE;
            gestureInProgress = false;
        }
        // Always consumes the event, so later events of the sequence keep coming here.
        return true;
    }
}
