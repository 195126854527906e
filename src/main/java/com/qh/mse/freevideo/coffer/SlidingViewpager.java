/*
 * ViewPager that marks each intercept check as dragging, which lets RecyclerTabLayout follow pager
 * scrolls, and declines to intercept while VideoGestureRelativeLayout reports a gesture in
 * progress.
 */
package com.qh.mse.freevideo.coffer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingViewpager extends ViewPager {
    public boolean dragging;
    public SlidingViewpager(Context context) {
        super(context);
    }

    public SlidingViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tab strip's auto-select listener clears this flag when the strip stops scrolling.
        dragging = true;
        // Leave the touch to the video gesture layout while it is handling a gesture
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (VideoGestureRelativeLayout.gestureInProgress) {
                return false;
            } else {
                return super.onInterceptTouchEvent(ev);
            }
        }

        if (VideoGestureRelativeLayout.gestureInProgress) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
