/*
 * Gives every row view one setup hook, run from each constructor, and one update hook for a row
 * model; both do nothing here.
 */
package com.qh.mse.freevideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.qh.mse.freevideo.model.BaseModel;

/**
 * A row of a channel page. Subclasses build their views in initView and show a model in refresh.
 */
public class ContainerBase extends RelativeLayout {

    public ContainerBase(Context context) {
        super(context);
        // initView runs inside this constructor, before a subclass's field initializers, so an
        // override must not rely on fields assigned in their declarations.
        initView();
    }

    public ContainerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ContainerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void initView() {
    }

    public void refresh(BaseModel data) {
    }
}
