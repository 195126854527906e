package com.qh.mse.freevideo.coffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 虚线
 */
public class DottedLine extends View {

    /**
     * Draws a white dashed line from the top-left corner. It runs along the top edge when the view
     * is wider than tall, otherwise along the left edge.
     */
    private Context context;
    // 画笔
    private Paint paint;
    // path
    private Path path;
    // 虚线效果对象
    private PathEffect pathEffect;
    // 线的颜色
    private int lineColor = Color.RED;
    // 控件的宽和高
    private int viewWidth, viewHeight;

    /**
     * 只有context参数的构造函数
     *
     * @param context context
     */
    public DottedLine(Context context) {
        this(context, null);
    }

    /**
     * 有参数的构造函数，使用xml布局时，会用到
     *
     * @param context context
     * @param attrs   属性
     */
    public DottedLine(Context context, AttributeSet attrs) {
        // defStyle -1 is passed straight to View.
        this(context, attrs, -1);
    }

    /**
     * 有参数的构造函数
     *
     * @param context  context
     * @param attrs    属性
     * @param defStyle 样式
     */
    public DottedLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FFFFFF"));
        // 1 dp rounded to whole pixels. At density 2.75 this gives 3.25, stored as 3 px.
        paint.setStrokeWidth((int) (this.context.getResources().getDisplayMetrics().density * 1.0f + 0.5f));
        path = new Path();
        // 10 px dashes with 4 px gaps, starting at phase 0.
        pathEffect = new DashPathEffect(new float[]{10, 4}, 0);
    }

    /**
     * 刷新虚线
     * path代表这部分：
     * - - - - - - - - - - - - - - - - - -
     *
     * @param canvas 画板
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is rebuilt on every draw, so a line from an earlier size is not kept.
        path.reset();
        path.moveTo(0, 0);
        // A square view gets a vertical line.
        if (viewWidth > viewHeight) {
            path.lineTo(viewWidth, 0);
        } else {
            path.lineTo(0, viewHeight);
        }
        paint.setPathEffect(pathEffect);
        canvas.drawPath(path, paint);
    }

    /**
     * view大小改变时调用
     *
     * @param w    控件的新的宽度
     * @param h    控件的新的高度
     * @param oldw 控件旧的宽度
     * @param oldh 控件旧的高度
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is kept so onDraw can pick the line direction and length.
        viewWidth = w;
        viewHeight = h;
    }
}
