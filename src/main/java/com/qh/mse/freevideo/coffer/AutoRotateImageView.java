/*
 * An ImageView that spins its content while rotation is enabled. Each draw moves the stored angle
 * by rotateSpeed in the direction set by turnAround, rotates the canvas about the view centre, and
 * requests the next draw. Both flags can come from XML attributes or the setters.
 */
package com.qh.mse.freevideo.coffer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.qh.mse.freevideo.R;

/**
 * ImageView控件，可自动旋转。
 */
public class AutoRotateImageView extends ImageView {

    // 旋转角度
    private float rotateAngle;
    // 是否自动旋转
    private boolean rotateEnabled = true;
    // 旋转速度
    private float rotateSpeed = 10.0f;
    // 是否逆时针
    private boolean turnAround = true;

    public AutoRotateImageView(Context context) {
        super(context);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field defaults apply when an attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoRotate);
        this.rotateEnabled = typedArray.getBoolean(R.styleable.AutoRotate_autoRotate, this.rotateEnabled);
        this.turnAround = typedArray.getBoolean(R.styleable.AutoRotate_turnAround, this.turnAround);
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // With rotateSpeed at 10, the angle moves 10 degrees per frame, for example from 0 to -10
        // to -20 when turnAround is true. invalidate keeps frames coming for as long as rotation
        // is enabled. When rotation is disabled, the image is drawn upright but the stored angle
        // is kept, so enabling it again resumes from that angle.
        if (this.rotateEnabled) {
            if (this.turnAround) {
                rotateAngle -= this.rotateSpeed;
            } else {
                rotateAngle += this.rotateSpeed;
            }
            canvas.rotate(rotateAngle, getWidth() / 2, getHeight() / 2);
            invalidate();
        } else {
            canvas.rotate(0.0f, getWidth() / 2, getHeight() / 2);
        }
        super.draw(canvas);
    }

    /**
     * Only the flag changes; no redraw is requested here. FreeVideoActivity changes the drawable
     * at the same time.
     */
    public void setRotateEnable(boolean enable) {
        this.rotateEnabled = enable;
    }

    public void setTurnAround(boolean around) {
        this.turnAround = around;
    }
}
