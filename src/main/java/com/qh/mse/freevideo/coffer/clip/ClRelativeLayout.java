/*
 * Rounds the corners of everything the children draw by clipping the canvas to a path that is
 * rebuilt on each size change and applied only around child drawing.
 */
package com.qh.mse.freevideo.coffer.clip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import lannotec.ScreenUtils;

/**
 * The player's frame: its children are clipped to a rectangle with rounded corners.
 */
public class ClRelativeLayout extends RelativeLayout {
    private final Path clip = new Path();
    private final float radius;

    public ClRelativeLayout(Context context) {
        this(context, null);
    }

    public ClRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 6 dp radius is converted to pixels once, here, and used for both corner axes.
        radius = ScreenUtils.dpToPx(context, 6);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first so the old rectangle is not kept alongside the new one.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is saved and restored around child drawing only, so the layout's own
        // background, drawn outside dispatchDraw, keeps square corners.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
