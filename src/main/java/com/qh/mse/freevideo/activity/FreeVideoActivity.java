/*
 * Main page showing video channels in a swipeable pager with a synced tab strip. onCreate binds
 * the views, makes the status bar transparent and sizes a spacer to it, then starts loadData and
 * subscribes this page to the shared network-state receiver. loadData shows a spinning overlay and
 * requests the video list. Its callback, run through BusyTasks, records the request time and
 * either fills the adapter from ChannelRepository and hides the overlay, or stops the spinner and
 * shows an error message. The loading icon doubles as a retry button. onRestart reloads when the
 * last request is over 30 minutes old, and onDestroy unsubscribes and unregisters the receiver.
 */
package com.qh.mse.freevideo.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.mse.freevideo.R;
import com.qh.mse.freevideo.coffer.AutoRotateImageView;
import com.qh.mse.freevideo.coffer.RecyclerTabLayout;
import com.qh.mse.freevideo.coffer.SlidingViewpager;
import com.qh.mse.freevideo.model.ChannelModel;
import com.qh.mse.video_common.netmanager.NetStateReceiver;

import lannotec.BusyTasks;
import lannotec.ChannelPagerAdapter;
import lannotec.ChannelRepository;
import lannotec.NetChangeDispatcher;
import lannotec.NetChangeEvent;
import lannotec.NetStateManager;
import lannotec.PageEventDispatcher;
import lannotec.ResultCodes;
import lannotec.ScreenUtils;
import lannotec.SharedPrefs;
import lannotec.VideoListLoader;

import java.util.List;

public class FreeVideoActivity extends ActivityBase implements View.OnClickListener {

    private View topView;
    private View backButton;
    private AutoRotateImageView loadIcon;
    private TextView loadText;
    private RelativeLayout loadBackground;
    private SlidingViewpager viewPager;
    private RecyclerTabLayout tabLayout;
    private ChannelPagerAdapter adapter;
    /**
     * A value of 0 makes onCreate fall back to 44dp for the spacer height.
     */
    private int statusBarHeight;

    /**
     * Can run repeatedly: from onCreate, from a click on the loading icon, and from onRestart.
     * Each run resets the overlay to its spinning state first.
     */
    private void loadData() {
        loadBackground.setVisibility(View.VISIBLE);
        loadIcon.setImageDrawable(getResources().getDrawable(R.drawable.play_page_loading));
        loadIcon.setRotateEnable(true);
        loadText.setText("数据加载中，请稍后…");
        VideoListLoader.loadVideoList("", 0, new VideoListLoader.StatusListener() {
            @Override
            public final void onStatus(final int status) {
                // The status is handled inside a BusyTasks task rather than directly in the loader
                // callback.
                BusyTasks.INSTANCE.submit(new Runnable() {
                    @Override
                    public final void run() {
                        // The time is saved for every status, failures included, so onRestart's
                        // 30-minute window counts from the last attempt, not the last success.
                        SharedPrefs prefs = SharedPrefs.getInstance();
                        long currentTimeMillis = System.currentTimeMillis();
                        SharedPreferences.Editor editor = prefs.prefs.edit();
                        editor.putLong("key_request_time", currentTimeMillis);
                        editor.apply();
                        if (status == ResultCodes.Status.SUCCESS) {
                            List<ChannelModel> channelList = ChannelRepository.channels;
                            // A null or empty list leaves the adapter's previous items in place. A
                            // reload that returns no channels therefore keeps the old pages.
                            if (channelList != null && channelList.size() > 0) {
                                adapter.items.clear();
                                adapter.items.addAll(channelList);
                            }

                            viewPager.setAdapter(adapter);
                            tabLayout.setupWithViewPager(viewPager, ChannelRepository.channels);
                            // Opens on the second-to-last channel. With 6 channels, pager and tab
                            // both go to index 4 so they stay in sync; fewer than 2 open on 0.
                            viewPager.setCurrentItem(Math.max(ChannelRepository.channels.size() - 2, 0));
                            tabLayout.selectTab(Math.max(ChannelRepository.channels.size() - 2, 0));
                            loadBackground.setVisibility(View.GONE);
                        } else {
                            // Any status that is neither SUCCESS nor FAILED is reported to the
                            // user as a network problem.
                            if (status == ResultCodes.Status.FAILED) {
                                loadIcon.setImageDrawable(getResources().getDrawable(R.drawable.play_page_loaded));
                                loadIcon.setRotateEnable(false);
                                loadText.setText("数据请求失败，请稍后重试");
                            } else {
                                loadIcon.setImageDrawable(getResources().getDrawable(R.drawable.play_page_loaded));
                                loadIcon.setRotateEnable(false);
                                loadText.setText("请检查网络");
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The load icon acts as a retry button: clicking it runs loadData again, even while a load
        // is already showing.
        switch (v.getId()) {
            default:
                return;
            case R.id.video_main_back:
                finish();
                return;
            case R.id.video_main_load:
                loadData();
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_video_activity);

        statusBarHeight = ScreenUtils.getStatusBarHeight(this);

        topView = findViewById(R.id.video_main_top_view);
        backButton = findViewById(R.id.video_main_back);
        loadIcon = (AutoRotateImageView) findViewById(R.id.video_main_load);
        loadBackground = (RelativeLayout) findViewById(R.id.video_main_load_bg);
        loadText = (TextView) findViewById(R.id.video_main_load_text);
        // false makes the angle grow on each draw, so the loading icon spins clockwise.
        loadIcon.setTurnAround(false);

        backButton.setOnClickListener(this);
        loadIcon.setOnClickListener(this);

        viewPager = (SlidingViewpager) findViewById(R.id.video_main_view_vp);
        tabLayout = (RecyclerTabLayout) findViewById(R.id.video_main_indicator);

        tabLayout.setScrollAnim(true);
        tabLayout.setAutoSelectionMode(true);
        adapter = new ChannelPagerAdapter(this);
        viewPager.setOffscreenPageLimit(1);

        // On Lollipop and later, the content is laid out under a transparent status bar. On
        // KitKat, a translucent bar is used instead. In both cases the top spacer sized below
        // keeps the content clear of the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The spacer takes the status bar height, or 44dp converted to pixels when that height
        // came back as 0.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                this.statusBarHeight == 0 ? ScreenUtils.dpToPx(this, 44.0) : this.statusBarHeight);

        topView.setLayoutParams(layoutParams);

        loadData();

        // 将当前页面登记为网络变化的订阅者
        NetStateManager netStateManager = NetStateManager.getInstance();
        // The subscriber found for this activity is cached in the receiver's subscribers map, so a
        // repeat lookup reuses it. Nothing is subscribed if no receiver exists yet.
        if (netStateManager.netStateReceiver != null) {
            NetStateReceiver receiver = netStateManager.netStateReceiver;
            receiver.subscriber = receiver.subscribers.get(this);
            if (receiver.subscriber == null) {
                receiver.subscriber = NetStateReceiver.findSubscriber(this);
                receiver.subscribers.put(this, receiver.subscriber);
            }
        }
    }

    @Override
    public void onDestroy() {
        // This removes this page, then clears every subscriber and unregisters and drops the
        // shared receiver. The next ActivityBase.onCreate then creates and registers a fresh one.
        super.onDestroy();
        NetStateManager netStateManager = NetStateManager.getInstance();
        if (netStateManager.netStateReceiver != null) {
            NetStateReceiver receiver = netStateManager.netStateReceiver;
            if (!receiver.subscribers.isEmpty()) {
                receiver.subscribers.remove(this);
            }
        }
        if (netStateManager.netStateReceiver != null) {
            NetStateReceiver receiver = netStateManager.netStateReceiver;
            if (!receiver.subscribers.isEmpty()) {
                receiver.subscribers.clear();
            }
            // If unregisterReceiver throws, netStateReceiver keeps its old value, because the
            // reset to null is skipped.
            try {
                if (netStateManager.netStateReceiver != null) {
                    netStateManager.getContext().unregisterReceiver(netStateManager.netStateReceiver);
                    netStateManager.netStateReceiver = null;
                }
            } catch (Exception e) {
                // 注销失败时忽略
            }
        }
    }

    /**
     * Called through the NetChangeEvent annotation with the network info string, which is passed
     * on unchanged.
     */
    @NetChangeEvent
    public void onNetWorkChange(String info) {
        NetChangeDispatcher.notifyNetChange(info);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells page listeners the page has paused; onResume sends the matching resume.
        PageEventDispatcher.notifyPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        long lastRequestTime = SharedPrefs.getInstance().prefs.getLong("key_request_time", 0L);
        // 1800000 ms is 30 minutes. A request made 20 minutes earlier gives a difference of
        // 1200000, so there is no reload; one made 31 minutes earlier gives 1860000, so the data
        // is reloaded.
        if (System.currentTimeMillis() - lastRequestTime > 1800000L) {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageEventDispatcher.notifyResume();
    }
}
