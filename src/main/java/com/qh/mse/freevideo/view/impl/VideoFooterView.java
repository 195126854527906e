/*
 * Footer row showing a fixed, centred, grey no-more-items line; it ignores any model it is
 * refreshed with.
 */
package com.qh.mse.freevideo.view.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.qh.mse.freevideo.view.ContainerBase;

import lannotec.ScreenUtils;

/**
 * The end of a day's list.
 */
public class VideoFooterView extends ContainerBase {

    /**
     * Only a code constructor exists, so this row cannot be inflated from XML.
     */
    public VideoFooterView(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        TextView text = new TextView(getContext());
        text.setText("没有更多了");
        text.setTextColor(Color.GRAY);
        text.setGravity(Gravity.CENTER);
        int padding = ScreenUtils.dpToPx(getContext(), 16);
        text.setPadding(padding, padding, padding, padding);
        // Full width and wrap height, so the row is as tall as the text plus 16 dp of padding on
        // each side.
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
