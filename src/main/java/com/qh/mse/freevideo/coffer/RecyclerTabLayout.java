/*
 * Horizontal tab strip bound to a SlidingViewpager. It turns pager scrolls and selections into a
 * list scroll offset, a highlighted tab in the adapter and a dot drawn under the current tab. Call
 * setupWithViewPager first: it stores the channel list that binding, analytics and the pager
 * listener all read, and registers a PageChangeListener that drives updateIndicator and selectTab.
 * updateIndicator computes the scroll offset and the dot shifts, updateTabSelection moves the
 * highlight past a threshold, and onDraw places the dot from those shifts. The pager's public
 * dragging flag decides whether pager scrolls move the indicator; tab clicks and touches set it,
 * and the optional auto-select listener clears it when the strip stops.
 */
package com.qh.mse.freevideo.coffer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.mse.freevideo.R;
import com.qh.mse.freevideo.model.ChannelModel;
import com.qihoo.browser.Common;

import lannotec.ChannelRepository;
import lannotec.PageEventDispatcher;
import lannotec.ScreenUtils;

import java.util.HashMap;
import java.util.List;

public class RecyclerTabLayout extends RecyclerView {
    protected Paint indicatorPaint;
    protected int customColor;
    protected boolean hasCustomColor;
    protected int tabStyleRes;
    protected int tabPaddingTop;
    protected int tabPaddingEnd;
    protected int tabPaddingBottom;
    protected int tabPaddingStart;
    protected RecyclerTabLayout.AutoSelectListener scrollListener;
    protected int tabMaxWidth;
    protected int tabMinWidth;
    protected int tabOnScreenLimit;
    /**
     * Offset passed to the previous updateIndicator call; the next call subtracts it to tell
     * forward movement (positive) from backward movement (negative).
     */
    protected float positionOffset;
    /**
     * Fraction of a page the pager must cross before the highlighted tab moves; the constructor
     * sets it to 0.6.
     */
    protected float positionThreshold;
    protected boolean scrollAnim;
    protected SlidingViewpager viewPager;
    protected int tabBackgroundResId;
    protected LinearLayoutManager layoutManager;
    protected TabAdapter<?> adapter;
    /**
     * Tab whose view anchors the dot in onDraw and sets the animation direction in
     * selectTabAnimated.
     */
    protected int currentPosition;
    protected int indicatorHeight;
    protected int indicatorOffsetStart;
    protected int indicatorOffsetEnd;
    /**
     * Set when updateIndicator ran before the current tab had a view; onDraw then selects the
     * pager's current tab again.
     */
    protected boolean pendingSelect;
    protected boolean scrollable;
    /**
     * Position and offset of the last scrollToPositionWithOffset call, kept so that unchanged
     * values skip a relayout.
     */
    private int lastPosition;
    private int lastOffset;
    private float indicatorRadius;
    private float indicatorBottomMargin;
    /**
     * Set by setupWithViewPager; selectTabAnimated and the pager listener index it by tab
     * position, so it must be set before either of them runs.
     */
    protected List<ChannelModel> channels;

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // RecyclerView is a ViewGroup, and ViewGroups skip onDraw by default, so without this call
        // the dot would never be drawn.
        this.setWillNotDraw(false);
        this.indicatorPaint = new Paint();
        this.indicatorRadius = ScreenUtils.dpToPx(context, 4.5);
        this.indicatorBottomMargin = ScreenUtils.dpToPx(context, 8.0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.rtl_RecyclerTabLayout, defStyle, R.style.rtl_RecyclerTabLayout);
        this.setIndicatorColor(a.getColor(R.styleable.rtl_RecyclerTabLayout_rtl_tabIndicatorColor, 0));
        this.setIndicatorHeight(a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabIndicatorHeight, 0));
        this.tabStyleRes = a.getResourceId(R.styleable.rtl_RecyclerTabLayout_rtl_tabTextAppearance, R.style.rtl_RecyclerTabLayout_Tab);
        // The general padding is the default for every side, and each side-specific attribute
        // below can override its own side.
        this.tabPaddingTop = this.tabPaddingEnd = this.tabPaddingBottom = this.tabPaddingStart = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabPadding, 0);
        this.tabPaddingStart = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabPaddingStart, this.tabPaddingStart);
        this.tabPaddingTop = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabPaddingTop, this.tabPaddingTop);
        this.tabPaddingEnd = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabPaddingEnd, this.tabPaddingEnd);
        this.tabPaddingBottom = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabPaddingBottom, this.tabPaddingBottom);
        if (a.hasValue(R.styleable.rtl_RecyclerTabLayout_rtl_tabSelectedTextColor)) {
            this.customColor = a.getColor(R.styleable.rtl_RecyclerTabLayout_rtl_tabSelectedTextColor, 0);
            this.hasCustomColor = true;
        }

        // The tab widths are read only without an on-screen limit. A limit leaves both widths at 0.
        this.tabOnScreenLimit = a.getInteger(R.styleable.rtl_RecyclerTabLayout_rtl_tabOnScreenLimit, 0);
        if (this.tabOnScreenLimit == 0) {
            this.tabMinWidth = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabMinWidth, 0);
            this.tabMaxWidth = a.getDimensionPixelSize(R.styleable.rtl_RecyclerTabLayout_rtl_tabMaxWidth, 0);
        }

        this.tabBackgroundResId = a.getResourceId(R.styleable.rtl_RecyclerTabLayout_rtl_tabBackground, 0);
        this.scrollable = a.getBoolean(R.styleable.rtl_RecyclerTabLayout_rtl_scrollEnabled, true);
        a.recycle();
        // The user can scroll horizontally only while rtl_scrollEnabled, read above with a default
        // of true, stays true.
        this.layoutManager = new LinearLayoutManager(this.getContext()) {
            public final boolean canScrollHorizontally() {
                return RecyclerTabLayout.this.scrollable;
            }
        };
        this.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.setLayoutManager(this.layoutManager);
        // With no item animator, the notifyDataSetChanged calls made on each selection change
        // rebind the tabs without animation.
        this.setItemAnimator(null);
        this.positionThreshold = 0.6F;
    }

    /**
     * Moves the highlight once the pager crosses the threshold in its direction of travel, with
     * 0.001 slack for float error. With a threshold of 0.6, position 3 moving forward at offset
     * 0.65 selects tab 4, and moving back at offset 0.35 selects tab 3 because 0.35 <= 0.401. A
     * zero delta selects nothing, and the adapter is rebound only when the index actually changes.
     */
    private void updateTabSelection(int position, float positionOffsetDelta, float positionOffset) {
        if (this.adapter != null) {
            int newSelectedPosition = -1;
            if (positionOffsetDelta > 0.0F && positionOffset >= this.positionThreshold - 0.001F) {
                newSelectedPosition = position + 1;
            } else if (positionOffsetDelta < 0.0F && positionOffset <= 1.0F - this.positionThreshold + 0.001F) {
                newSelectedPosition = position;
            }

            if (newSelectedPosition >= 0 && newSelectedPosition != this.adapter.getSelectedPosition()) {
                this.adapter.setSelectedPosition(newSelectedPosition);
                this.adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Scrolls the strip and sets the dot shifts for the pager at position plus positionOffset,
     * then records the state the next call uses. center is the left edge that centers the current
     * tab. As the offset grows, the list moves left by that fraction of the gap between the tab's
     * right edge and the left edge that would center the next tab. With a parent 1080 wide, tabs
     * 360 wide, position 2 and offset 0.5: center is 360, the gap is 720 - 360 = 360, so the tab's
     * left edge goes to 360 - 180 = 180.
     */
    private void updateIndicator(final int position, float positionOffset, boolean selected) {
        int distanceToScroll = 0;
        View currentChild = this.layoutManager.findViewByPosition(position);
        View nextChild = this.layoutManager.findViewByPosition(position + 1);
        if (currentChild != null) {
            int parentWidth = this.getMeasuredWidth();
            float center = 0.0F;
            // The first tab stays left-aligned at offset 0 and is not centered.
            if (position != 0) {
                center = (float) parentWidth / 2.0F - (float) currentChild.getMeasuredWidth() / 2.0F;
            }

            // This is the current tab's right edge when its left edge sits at center.
            float currentCenter = center + (float) currentChild.getMeasuredWidth();
            if (nextChild != null) {
                float nextParentCenterX = (currentCenter - ((float) parentWidth / 2.0F - (float) nextChild.getMeasuredWidth() / 2.0F)) * positionOffset;
                distanceToScroll = (int) (center - nextParentCenterX);
                // At the first tab the list does not follow the pager, so the dot slides instead.
                // With equal widths of 360 the start shift is 360 times the offset, which reaches
                // the second tab's center at offset 1.
                if (position == 0) {
                    indicatorOffsetEnd = (int) ((float) ((nextChild.getMeasuredWidth() - currentChild.getMeasuredWidth()) / 2) * positionOffset);
                    this.indicatorOffsetStart = (int) ((float) ((nextChild.getMeasuredWidth() - currentChild.getMeasuredWidth()) / 2 + currentChild.getMeasuredWidth()) * positionOffset);
                } else {
                    // For later tabs the start shift equals the distance the list moved, so the
                    // dot stays at the strip's horizontal center. The end shift widens both edges
                    // equally and does not move the midpoint.
                    indicatorOffsetEnd = (int) ((float) ((nextChild.getMeasuredWidth() - currentChild.getMeasuredWidth()) / 2) * positionOffset);
                    this.indicatorOffsetStart = (int) nextParentCenterX;
                }


                // During the selection animation both shifts are cleared, so the dot stays on the
                // current tab while only the list moves.
                if (selected) {
                    this.indicatorOffsetStart = 0;
                    indicatorOffsetEnd = 0;
                }
            } else {
                // With no next tab view there is nothing to move toward, so only the centering
                // offset applies.
                distanceToScroll = (int) center;
                this.indicatorOffsetStart = indicatorOffsetEnd = 0;
            }
        } else {
            // Tab not laid out yet: estimate the offset from a fixed tab width and select again on draw
            if (this.getMeasuredWidth() > 0 && this.tabMaxWidth > 0 && this.tabMinWidth == this.tabMaxWidth) {
                // For example, width 1080, tab width 360 and offset 0.5 give (1080 - 360) / 2 -
                // 180 = 180.
                distanceToScroll = (int) ((float) (this.getMeasuredWidth() - this.tabMinWidth) / 2.0F) - (int) ((float) this.tabMinWidth * positionOffset);
            }

            this.pendingSelect = true;
        }

        // The direction is the change from the previous call's offset, which is stored at the end
        // of this method.
        this.updateTabSelection(position, positionOffset - this.positionOffset, positionOffset);
        this.currentPosition = position;
        // Halts any fling in progress so that it cannot move the list away from the offset set
        // below.
        this.stopScroll();
        if (position != this.lastPosition || distanceToScroll != this.lastOffset) {
            this.layoutManager.scrollToPositionWithOffset(position, distanceToScroll);
        }

        // Redraw is requested here only when a positive indicator height was configured; the dot's
        // size does not use the height.
        if (this.indicatorHeight > 0) {
            this.invalidate();
        }

        this.lastPosition = position;
        this.lastOffset = distanceToScroll;
        this.positionOffset = positionOffset;
    }

    /**
     * Aligns the strip on the tab at offset 0, then marks the tab selected and rebinds all tabs so
     * the enlarged title follows the selection.
     */
    public final void selectTab(int position) {
        this.updateIndicator(position, 0.0F, false);
        this.adapter.setSelectedPosition(position);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Logs a tab-selection event and stores the index in ChannelRepository. It then moves the
     * pager if one is bound and otherwise animates the strip itself. position must be a valid
     * index into channels.
     */
    public final void selectTabAnimated(final int position, boolean animate) {
        if (channels.get(position) != null) {
            HashMap<String, String> analyticsParams = new HashMap<>();
            analyticsParams.put("video_day", channels.get(position).ChannelPosition);
            Common.getQdas().onEvent("film005", analyticsParams);
        }
        ChannelRepository.currentChannelIndex = position;
        if (this.viewPager != null) {
            viewPager.setCurrentItem(position, animate);
            // Selecting by the pager's current item keeps the tab in step with the page the pager
            // actually shows after setCurrentItem.
            this.selectTab(this.viewPager.getCurrentItem());
        } else if (animate && position != this.currentPosition) {
            // Without a pager, the animation starts from how far the target tab sits from the
            // strip's center.
            View selectedView = this.layoutManager.findViewByPosition(position);
            float completePositionOffset = 1.0F;
            if (selectedView != null) {
                float center = selectedView.getX() + (float) selectedView.getMeasuredWidth() / 2.0F;
                float parentCenter = (float) this.getMeasuredWidth() / 2.0F;
                // The distance is measured in tab widths: a tab 360 wide centered at 900 in a
                // strip 1080 wide gives |540 - 900| / 360 = 1.0. If the tab has no view, the
                // offset stays at 1.
                completePositionOffset = Math.abs(parentCenter - center) / (float) selectedView.getMeasuredWidth();
            }

            // Moving back starts from the positive offset and moving forward from the negative
            // one. Either way the value runs to 0 over 200 ms with the dot pinned to the tab.
            ValueAnimator anim = ValueAnimator.ofFloat(position < this.currentPosition ? new float[]{completePositionOffset, 0.0F} : new float[]{-completePositionOffset, 0.0F});
            anim.setDuration(200L);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animation) {
                    RecyclerTabLayout.this.updateIndicator(position, (Float) animation.getAnimatedValue(), true);
                }
            });
            anim.start();
        } else {
            this.selectTab(position);
        }

    }

    /**
     * Must run before the other selection methods. It stores the channel list, builds a
     * PagerTabAdapter that carries the style values read in the constructor, and binds it through
     * setUpWithAdapter.
     */
    public final void setupWithViewPager(SlidingViewpager viewPager, List<ChannelModel> channelModels) {
        channels = channelModels;
        PagerTabAdapter adapter = new PagerTabAdapter(viewPager, channelModels);
        adapter.setTabPadding(this.tabPaddingStart, this.tabPaddingTop, this.tabPaddingEnd, this.tabPaddingBottom);
        adapter.setTabStyle(this.tabStyleRes);
        adapter.setCustomColor(this.hasCustomColor, this.customColor);
        adapter.tabMaxWidth = this.tabMaxWidth;
        adapter.tabMinWidth = this.tabMinWidth;
        adapter.tabBackgroundResId = this.tabBackgroundResId;
        adapter.tabOnScreenLimit = this.tabOnScreenLimit;
        this.setUpWithAdapter(adapter);
    }

    /**
     * Drops the auto-select listener on detach; setAutoSelectionMode must be called again to
     * restore it.
     */
    public void onDetachedFromWindow() {
        if (this.scrollListener != null) {
            this.removeOnScrollListener(this.scrollListener);
            this.scrollListener = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Draws the dot under the tab at currentPosition. If that tab has no view yet and a selection
     * is pending, it retries once with the pager's current item, so a pager must be bound by then.
     */
    public void onDraw(Canvas canvas) {
        View currentChild = this.layoutManager.findViewByPosition(this.currentPosition);
        if (currentChild == null) {
            if (this.pendingSelect) {
                this.pendingSelect = false;
                this.selectTab(this.viewPager.getCurrentItem());
            }

        } else {
            this.pendingSelect = false;
            // In right-to-left layouts the offsets are subtracted instead of added.
            boolean isRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int startX;
            int endX;
            if (isRtl) {
                startX = currentChild.getLeft() - this.indicatorOffsetStart - this.indicatorOffsetEnd;
                endX = currentChild.getRight() - this.indicatorOffsetStart;
            } else {
                startX = currentChild.getLeft() + this.indicatorOffsetStart - this.indicatorOffsetEnd;
                endX = currentChild.getRight() + this.indicatorOffsetStart;
            }
            // The end shift widens both edges by the same amount, so only the start shift moves
            // the midpoint.
            endX = endX + this.indicatorOffsetEnd;
            // The indicator is a dot centered under the current tab
            float x = endX - (endX - startX) / 2;
            // The dot has the 4.5 dp radius set in the constructor, and its bottom sits 8 dp above
            // the view's bottom edge.
            float y = this.getHeight() - indicatorBottomMargin - indicatorRadius;
            canvas.drawCircle(x, y, indicatorRadius, this.indicatorPaint);
        }
    }

    /**
     * Replaces any existing auto-select listener. With true, a new listener selects the tab
     * nearest the center when a manual scroll of the strip stops.
     */
    public void setAutoSelectionMode(boolean autoSelect) {
        if (this.scrollListener != null) {
            this.removeOnScrollListener(this.scrollListener);
            this.scrollListener = null;
        }

        if (autoSelect) {
            this.scrollListener = new RecyclerTabLayout.AutoSelectListener(this, this.layoutManager);
            this.addOnScrollListener(this.scrollListener);
        }

    }

    public void setIndicatorColor(int color) {
        this.indicatorPaint.setColor(color);
    }

    public void setIndicatorHeight(int height) {
        this.indicatorHeight = height;
    }

    /**
     * The backward direction in updateTabSelection uses 1 minus this value, so values near 1 move
     * the highlight late in a swipe either way.
     */
    public void setPositionThreshold(float threshold) {
        this.positionThreshold = threshold;
    }

    /**
     * Passed as the animate flag to selectTabAnimated when auto-selection picks a tab.
     */
    public void setScrollAnim(boolean scrollAnim) {
        this.scrollAnim = scrollAnim;
    }

    /**
     * The adapter's pager must already have a PagerAdapter, or this throws
     * IllegalArgumentException. Otherwise it registers a page listener, installs the adapter and
     * selects the pager's current page.
     */
    public void setUpWithAdapter(TabAdapter<?> adapter) {
        this.adapter = adapter;
        this.viewPager = adapter.getViewPager();
        if (this.viewPager.getAdapter() == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        } else {
            this.viewPager.addOnPageChangeListener(new RecyclerTabLayout.PageChangeListener(this));
            this.setAdapter(adapter);
            this.selectTab(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Relays pager events to the tab layout and logs page-selection analytics. It reuses one
     * parameter map and clears it before each event.
     */
    public static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        HashMap<String, String> analyticsParams = new HashMap<>();
        private final RecyclerTabLayout tabLayout;
        private int scrollState;

        public PageChangeListener(final RecyclerTabLayout layout) {
            this.tabLayout = layout;
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a settled jump (state 0, idle) from a selection made
            // during a swipe.
            this.scrollState = state;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll progress reaches the indicator only while the pager's dragging flag is set.
            // It is also skipped while scrolling from page channels.size() - 2 toward the last
            // channel's tab.
            if (position != tabLayout.channels.size() - 2 && tabLayout.viewPager.dragging) {
                this.tabLayout.updateIndicator(position, positionOffset, false);
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // During a swipe onPageScrolled already moves the tab, so selection happens here only
            // when the pager is idle.
            if (this.scrollState == 0 && this.tabLayout.currentPosition != position) {
                this.tabLayout.selectTab(position);
            }
            if (tabLayout.channels.size() > 0 && tabLayout.channels.get(position) != null) {
                analyticsParams.clear();
                analyticsParams.put("video_day", tabLayout.channels.get(position).ChannelPosition);
                Common.getQdas().onEvent("film001", analyticsParams);
                // A second event is sent only when the channel has cached videos. It names the
                // video at that channel's index in ChannelRepository.selectedVideoIndexes.
                if (ChannelRepository.videoMapCache.get(tabLayout.channels.get(position).ChannelPosition) != null && ChannelRepository.videoMapCache.get(tabLayout.channels.get(position).ChannelPosition).size() > 0) {
                    analyticsParams.clear();
                    analyticsParams.put("video_day", tabLayout.channels.get(position).ChannelPosition);
                    analyticsParams.put("video_title", ChannelRepository.videoMapCache.get(tabLayout.channels.get(position).ChannelPosition).get(ChannelRepository.selectedVideoIndexes.get(position)).title);
                    Common.getQdas().onEvent("film002", analyticsParams);
                }
            }
            ChannelRepository.currentChannelIndex = position;
            PageEventDispatcher.notifyPageScroll(position, -1);
        }
    }

    /**
     * Binds channel titles to the tab strip, styles the last two tabs differently, and turns tab
     * clicks into pager moves.
     */
    public static final class PagerTabAdapter extends TabAdapter<PagerTabAdapter.TitleViewHolder> {
        protected int tabPaddingStart;
        protected int tabPaddingTop;
        protected int tabPaddingEnd;
        protected int tabPaddingBottom;
        protected int tabStyleRes;
        protected boolean hasCustomColor;
        protected int customColor;
        int tabMaxWidth;
        int tabMinWidth;
        int tabBackgroundResId;
        int tabOnScreenLimit;
        HashMap<String, String> analyticsParams = new HashMap<>();
        List<ChannelModel> channels;
        private LayoutInflater inflater;

        public PagerTabAdapter(SlidingViewpager viewPager, List<ChannelModel> channelModels) {
            super(viewPager);
            this.channels = channelModels;
            this.inflater = LayoutInflater.from(this.getViewPager().getContext());
        }

        @Override
        public final int getItemCount() {
            // There is one tab more than the pager has pages, so the last tab has no page. Once
            // channels is non-empty it needs at least this many entries, because binding reads
            // channels by tab position.
            return this.getViewPager().getAdapter().getCount() + 1;
        }

        @Override
        public final PagerTabAdapter.TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View titleLayoutView = this.inflater.inflate(R.layout.pager_title_view, parent, false);
            return new PagerTabAdapter.TitleViewHolder(titleLayoutView);
        }

        public final void setTabPadding(int start, int top, int end, int bottom) {
            this.tabPaddingStart = start;
            this.tabPaddingTop = top;
            this.tabPaddingEnd = end;
            this.tabPaddingBottom = bottom;
        }

        @Override
        public final void onBindViewHolder(PagerTabAdapter.TitleViewHolder holder, int position) {
            // With an empty channel list the title keeps its inflated text.
            if (channels.size() > 0) {
                holder.titleView.setText(channels.get(position).Channel);
            }

            // The last tab is drawn greyed out with dotted connectors and cannot be clicked
            if (position == channels.size() - 1) {
                holder.leftDottedLine.setVisibility(VISIBLE);
                holder.rightDottedLine.setVisibility(VISIBLE);
                holder.leftLine.setVisibility(GONE);
                holder.rightLine.setVisibility(GONE);
                holder.titleView.setTextColor(Color.parseColor("#BBBCBF"));
                holder.dotIcon.setBackground(this.getViewPager().getContext().getResources().getDrawable(R.mipmap.indicator_enable_dot));
            } else if (position == channels.size() - 2) {
                holder.leftLine.setVisibility(VISIBLE);
                holder.rightDottedLine.setVisibility(VISIBLE);
                holder.rightLine.setVisibility(GONE);
                holder.leftDottedLine.setVisibility(GONE);
                holder.titleView.setTextColor(Color.parseColor("#FFA240"));
                holder.dotIcon.setBackground(this.getViewPager().getContext().getResources().getDrawable(R.mipmap.indicator_uncheck_dot));
            } else {
                // Every other tab has solid lines on both sides. Each branch sets all four lines
                // because a reused holder may carry the state of any earlier tab.
                holder.leftDottedLine.setVisibility(GONE);
                holder.rightDottedLine.setVisibility(GONE);
                holder.leftLine.setVisibility(VISIBLE);
                holder.rightLine.setVisibility(VISIBLE);
                holder.titleView.setTextColor(Color.parseColor("#FFA240"));
                holder.dotIcon.setBackground(this.getViewPager().getContext().getResources().getDrawable(R.mipmap.indicator_uncheck_dot));
            }

            if (position != channels.size() - 1) {
                holder.titleContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Setting dragging lets onPageScrolled move the indicator along with the
                        // smooth scroll that follows.
                        if (getViewPager() != null) {
                            getViewPager().dragging = true;
                        }
                        // position is the bind-time index captured by this listener.
                        if (position != -1 && channels.get(position) != null) {
                            analyticsParams.clear();
                            analyticsParams.put("video_day", channels.get(position).ChannelPosition);
                            Common.getQdas().onEvent("film008", analyticsParams);
                            getViewPager().setCurrentItem(position, true);
                        }
                    }
                });
            } else {
                // A reused holder keeps the listener of the day it was bound to before
                holder.titleContainer.setOnClickListener(null);
                holder.titleContainer.setClickable(false);
            }

            // Unselected titles are reset to normal scale because holders are reused.
            if (this.getSelectedPosition() == position) {
                holder.titleView.setScaleX(1.1F);
                holder.titleView.setScaleY(1.1F);
            } else {
                holder.titleView.setScaleX(1.0F);
                holder.titleView.setScaleY(1.0F);
            }

        }

        public final void setCustomColor(boolean has, int color) {
            this.hasCustomColor = has;
            this.customColor = color;
        }

        public final void setTabStyle(int style) {
            this.tabStyleRes = style;
        }

        /**
         * Each tab container is a third of the screen width, so three tabs fit across a full-width
         * strip. The holder is an inner class so it can reach the adapter's pager context.
         */
        public final class TitleViewHolder extends RecyclerView.ViewHolder {
            public DottedLine leftDottedLine;
            public DottedLine rightDottedLine;
            public View leftLine;
            public View rightLine;
            public View dotIcon;
            public TextView titleView;
            public RelativeLayout titleContainer;

            public TitleViewHolder(View itemView) {
                super(itemView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ScreenUtils.getScreenWidth(getViewPager().getContext()) / 3,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                titleView = (TextView) itemView.findViewById(R.id.indicator_title);
                titleContainer = (RelativeLayout) itemView.findViewById(R.id.pager_title_container);
                titleContainer.setLayoutParams(params);
                dotIcon = itemView.findViewById(R.id.indicator_title_dot_icon);
                leftDottedLine = (DottedLine) itemView.findViewById(R.id.indicator_title_dot_line_left);
                rightDottedLine = (DottedLine) itemView.findViewById(R.id.indicator_title_dot_line_right);
                rightLine = itemView.findViewById(R.id.indicator_title_line_right);
                leftLine = itemView.findViewById(R.id.indicator_title_line_left);
            }
        }
    }

    /**
     * Base adapter that holds the pager and the highlighted index; the index starts at 0 and
     * changes only through setSelectedPosition.
     */
    public abstract static class TabAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        protected SlidingViewpager viewPager;
        protected int selectedPosition;

        public TabAdapter(SlidingViewpager pager) {
            this.viewPager = pager;
        }

        public final SlidingViewpager getViewPager() {
            return this.viewPager;
        }

        public final int getSelectedPosition() {
            return this.selectedPosition;
        }

        public final void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }
    }

    /**
     * Sums horizontal scroll since the last idle state. When the strip stops, it selects the tab
     * at the center, searching from the side the content moved toward.
     */
    public static final class AutoSelectListener extends RecyclerView.OnScrollListener {
        public int dragDistance;
        protected RecyclerTabLayout tabLayout;
        protected LinearLayoutManager layoutManager;

        public AutoSelectListener(RecyclerTabLayout layout, LinearLayoutManager manager) {
            this.tabLayout = layout;
            this.layoutManager = manager;
        }

        @Override
        public final void onScrollStateChanged(RecyclerView scrollView, int state) {
            int firstViewPosition;
            int lastViewPosition;
            // On idle the pager's dragging flag is cleared before selection, and selectTabAnimated
            // then moves the pager.
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                if (tabLayout.viewPager != null) {
                    tabLayout.viewPager.dragging = false;
                }
                int parentCenter;
                // A positive total means the content moved toward later tabs, so the first visible
                // tab whose right edge reaches the center is taken. In a strip 1080 wide with tabs
                // spanning -100..260 and 260..620, the second tab wins because 620 >= 540.
                if (this.dragDistance > 0) {
                    firstViewPosition = this.layoutManager.findFirstVisibleItemPosition();
                    lastViewPosition = this.layoutManager.findLastVisibleItemPosition();
                    parentCenter = this.tabLayout.getWidth() / 2;

                    for (int i = firstViewPosition; i <= lastViewPosition; ++i) {
                        View child = this.layoutManager.findViewByPosition(i);
                        if (child != null && child.getLeft() + child.getWidth() >= parentCenter) {
                            this.tabLayout.selectTabAnimated(i, this.tabLayout.scrollAnim);
                            break;
                        }
                    }
                } else {
                    // For a zero or negative total, the scan runs from the last visible tab back
                    // to the first one whose left edge is at or before the center.
                    firstViewPosition = this.layoutManager.findFirstVisibleItemPosition();
                    lastViewPosition = this.layoutManager.findLastVisibleItemPosition();
                    parentCenter = this.tabLayout.getWidth() / 2;

                    for (int i = lastViewPosition; i >= firstViewPosition; --i) {
                        View child = this.layoutManager.findViewByPosition(i);
                        if (child != null && child.getLeft() <= parentCenter) {
                            this.tabLayout.selectTabAnimated(i, this.tabLayout.scrollAnim);
                            break;
                        }
                    }
                }
                // Reset so the next gesture is measured from zero.
                dragDistance = 0;
            }

        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            this.dragDistance += dx;
        }
    }
}
