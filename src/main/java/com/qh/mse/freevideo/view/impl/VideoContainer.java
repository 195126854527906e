/*
 * Shows one video as a card: a cover image, title, description and duration until the initial play
 * button is tapped, then a player streaming into the texture view with overlay controls. vod
 * builds the player, attaches its callbacks and creates the handler. The overlay controls fade in
 * and out, and delayed handler messages hide them again. Page-scroll and network-change
 * dispatchers call back in: a scroll stops and releases the player, and a network coming back from
 * "NONE" rebuilds it at the last percent. refresh must run first, because it binds the model and
 * registers the card for page events. Playback position is kept as an integer percent in
 * mCurrentProgress, with the last total in mTotalCount, and each analytics event is reported once
 * per play, guarded by flags on the model.
 */
package com.qh.mse.freevideo.view.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qh.mse.freevideo.R;
import com.qh.mse.freevideo.coffer.VideoGestureRelativeLayout;
import com.qh.mse.freevideo.coffer.clip.ClRelativeLayout;
import com.qh.mse.freevideo.model.BaseModel;
import com.qh.mse.freevideo.model.VideoModel;
import com.qh.mse.freevideo.view.ContainerBase;
import com.qihoo.browser.Common;
import com.qihoo.browser.browserx.sdk.BrowserxSDK;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.videocloud.IQHVCPlayer;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;
import com.qihoo.videocloud.QHVCPlayer;
import com.qihoo.videocloud.view.QHVCTextureView;

import lannotec.ChannelRepository;
import lannotec.DebouncedClickListener;
import lannotec.ManagerHolder;
import lannotec.ManagerSingleton;
import lannotec.NetChangeDispatcher;
import lannotec.NetChangeListener;
import lannotec.NetworkUtils;
import lannotec.PageEventDispatcher;
import lannotec.PageLifecycleListener;
import lannotec.ScreenUtils;
import lannotec.TimeFormatter;
import lannotec.ShowToastTask;
import lannotec.ToastUtils;
import lannotec.TranscodeHelper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The card itself is the listener for button clicks, touches on the progress row, seekbar changes,
 * gestures, network changes and page scrolls. initView, refresh and the init-button click register
 * it.
 */
public class VideoContainer extends ContainerBase implements View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        VideoGestureRelativeLayout.GestureListener, NetChangeListener, PageLifecycleListener {

    private static final String TAG = "VideoContainer";

    /**
     * Handler message that hides the whole control overlay through fadeOut().
     */
    public static final int MESSAGE_SHOW_OR_HIDE = 1;

    /**
     * Delay in milliseconds before a shown overlay hides itself, passed to sendEmptyMessageDelayed
     * on a single tap.
     */
    public static final int TIMEMAX = 3000;

    /**
     * Handler message that fades out only the seek-time popup.
     */
    public static final int MESSAGE_POP_SHOW_OR_HIDE = 2;
    /**
     * Set in initView. handlePlaceholder casts it to Activity, so the card must be inflated with
     * an Activity context.
     */
    protected Context mContext;

    private ClRelativeLayout mPlayViewParent;
    private QHVCTextureView mPlayView;
    /**
     * 标题
     */
    private TextView mTitle;
    private ImageView mPlayBtn;
    /**
     * 初始播放按钮
     */
    private ImageView mPlayInitBtn;
    /**
     * 封面图
     */
    private ImageView mPlaceholder;
    /**
     * 视频播放的时长，初始播放的的时候显示
     */
    private TextView mPlayInitTime;
    /**
     * 手势处理
     */
    private VideoGestureRelativeLayout mGestureView;
    /**
     * Written by the size-changed listener on every callback, before it filters out repeated
     * sizes.
     */
    private int videoHeight, videoWidth;
    private String url;
    /**
     * Filled by the net-stats listener: download is httpBytes plus p2pBytes, and the video rate
     * and frame rate are the read values.
     */
    private long downloadBitratePerSecond;
    private long videoBitratePerSecond;
    private long videoFrameRatePerSecond;
    /**
     * 播放进度条布局
     */
    private RelativeLayout mProgressParent;
    /**
     * Thin bar shown while the full controls are hidden. It always gets the same percent as
     * mProgress.
     */
    private SeekBar mProgressNoThumb;
    /**
     * 播放进度条
     */
    private SeekBar mProgress;
    /**
     * 数据对象
     */
    private VideoModel mVideoModel;
    /**
     * 描述
     */
    private TextView mDestV;
    /**
     * playerengine
     */
    private IQHVCPlayerAdvanced qhvcPlayer;
    /**
     * 播放的进度
     */
    private int mCurrentProgress;
    /**
     * 是否在播放
     */
    private boolean isStartPlay;
    /**
     * 是否是autoDecoder
     */
    private boolean autoDecoded;
    /**
     * Network type read when vod starts and updated by onNetChange. A stored "NONE" is what makes
     * a later connection rebuild the player.
     */
    private String mCurrentNetStatus;

    private ProgressBar mProgressBar;
    /**
     * 播放完成后蒙层
     */
    private RelativeLayout mJumpRl;
    /**
     * 当前播放的进度
     */
    private TextView mProgressLeftTv;
    /**
     * video总时长
     */
    private TextView mProgressRightTv;

    //缓冲时候提示
    private TextView mVideoLoadingTv;

    /**
     * Passed as the channel argument of setDataSource.
     */
    private String channelId = "25990001";

    //这个视频是否播放完成
    private boolean isPlayCompletion = false;

    /**
     * Exists only between vod (through showOrHide) and stopPlay. Single-tap handling checks it for
     * null.
     */
    private Handler handler;
    /**
     * One map reused for every analytics report and cleared before each one.
     */
    private HashMap<String, String> attrs = new HashMap<>();
    /**
     * Copied from the model in refresh and compared against the positions that onPageScroll
     * receives.
     */
    private int mPagerPosition;
    private int mViewPosition;

    public VideoContainer(Context context) {
        super(context);
    }

    public VideoContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView() {
        this.mContext = getContext();
        inflate(getContext(), R.layout.video_item_card, this);
        mPlayBtn = findViewById(R.id.video_item_player_btn);
        mProgress = findViewById(R.id.video_item_player_progress);
        mPlayView = findViewById(R.id.video_item_playView);
        mDestV = findViewById(R.id.video_item_player_des);
        mPlayInitTime = findViewById(R.id.video_item_player_init_time);
        mProgressParent = findViewById(R.id.video_item_player_progress_parent);
        mTitle = findViewById(R.id.video_item_player_title);
        mPlayInitBtn = findViewById(R.id.video_item_player_init_btn);
        mPlaceholder = findViewById(R.id.video_item_placeholder);
        mPlayViewParent = findViewById(R.id.video_item_player_bg);
        mJumpRl = findViewById(R.id.video_item_player_complete_movie_bg);
        mProgressLeftTv = findViewById(R.id.video_item_player_progress_left_tv);
        mProgressRightTv = findViewById(R.id.video_item_player_progress_right_tv);
        mGestureView = findViewById(R.id.video_item_player_gesture);
        mVideoLoadingTv = findViewById(R.id.video_item_player_buffer_loading_tv);
        // Touches reach the children until onPrepared turns interception on. onPageScroll turns it
        // off again.
        mGestureView.setInterceptTouchEvent(false);
        mProgressNoThumb = findViewById(R.id.video_item_player_progress_no_thumb);
        mTimePop = findViewById(R.id.video_item_player_time_pop_bg);
        mPlayTimePop = findViewById(R.id.video_item_player_time_pop);
        mProgressBar = findViewById(R.id.video_item_player_buffer_progress);
        mPlaydurationPop = findViewById(R.id.video_item_player_duration_pop);
        //隐藏进度条
        mProgressNoThumb.setVisibility(View.GONE);
        mProgressParent.setVisibility(View.GONE);
        mPlayInitBtn.setOnClickListener(this);
        mGestureView.setVideoGestureListener(this);
        mPlayViewParent.setOnClickListener(this);
        mProgressParent.setOnTouchListener(this);
        mProgress.setOnSeekBarChangeListener(this);
        mPlayBtn.setOnClickListener(this);
        // Click handler for the overlay shown after completion. It reports film006 when this pager
        // has a channel, then opens the first related URL. If there is no related URL, it shows a
        // toast instead.
        mJumpRl.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (ChannelRepository.getChannel(mPagerPosition) != null) {
                    attrs.clear();
                    attrs.put("video_day", ChannelRepository.getChannel(mPagerPosition).ChannelPosition);
                    attrs.put("video_title", mVideoModel.title);
                    Common.getQdas().reportEvent("film006", attrs);
                }
                if (mVideoModel.videoRelateUrls != null && mVideoModel.videoRelateUrls.size() > 0) {
                    Bundle bundle = new Bundle();
                    BrowserxSDK.openUrl(mVideoModel.videoRelateUrls.get(0), bundle);
                } else {
                    ToastUtils toastUtils = ToastUtils.getInstance();
                    //非主线程时切到主线程提示
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        toastUtils.show(mContext, "暂无相关视频地址", 0, false);
                    } else {
                        toastUtils.mainHandler.post(new ShowToastTask(toastUtils, mContext, "暂无相关视频地址"));
                    }
                }
            }
        });
    }

    /**
     * 淡入
     */
    private void fadeIn() {
        // Shows the controls: it enables dragging, swaps the thin bar out and fades in the title,
        // progress row and play button over 400 ms.
        mProgress.setEnabled(true);
        fadeOut(mProgressNoThumb);
        fadeIn(mTitle, 0f, 1f, 400);
        fadeIn(mProgressParent, 0f, 1f, 400);
        fadeIn(mPlayBtn, 0f, 1f, 400);
    }

    /**
     * 淡入
     */
    private void fadeIn(View view, float start, float stop, long duration) {
        // Views that are already visible are left alone, so repeated calls don't restart the
        // animation.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anima = new AlphaAnimation(start, stop);
        anima.setDuration(duration);
        view.startAnimation(anima);
    }

    /**
     * 淡出
     */
    private void fadeOut() {
        // Hides the controls and shows the thin bar instead. The seekbar is disabled so it can't
        // be dragged while hidden.
        mProgress.setEnabled(false);
        fadeOut(mTitle);
        fadeOut(mProgressParent);
        fadeOut(mPlayBtn);
        fadeIn(mProgressNoThumb, 0f, 1f, 400);
    }

    /**
     * 淡出
     */
    private void fadeOut(View view) {
        // Only visible views are animated. The view is set GONE right after its 400 ms alpha
        // animation starts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation anima = new AlphaAnimation(1f, 0f);
        anima.setDuration(400);
        view.startAnimation(anima);
        view.setVisibility(View.GONE);
    }

    /**
     * 给视图初始化
     */
    private void setViewData() {
        // Does nothing until a model is bound. The duration text comes from video_length through
        // the shared formatter.
        if (mVideoModel != null) {
            mTitle.setText(mVideoModel.title);
            mPlayInitTime.setText(TimeFormatter.formatDuration(mVideoModel.video_length));
            mDestV.setText(mVideoModel.desc);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * 暂停正在播放的视频
     */
    @Override
    public void onPause() {
        // Acts only while playing: it pauses and switches the button icon to play.
        if (qhvcPlayer != null && qhvcPlayer.isPlaying()) {
            qhvcPlayer.pause();
            mPlayBtn.setImageDrawable(null);
            mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_play));
        }
    }

    /**
     * 恢复渲染
     */
    @Override
    public void onResume() {
        // Re-enables rendering for a player that is playing or paused. An idle or absent player is
        // left alone.
        if (qhvcPlayer != null && (qhvcPlayer.isPlaying() || qhvcPlayer.isPaused())) {
            qhvcPlayer.disableRender(false);
        }
    }

    /**
     * 停止播放
     */
    private void stopPlay() {
        // Does nothing when no player exists, so it can be called repeatedly. Otherwise it drops
        // the network listener for this page key, clears both report flags and puts the card back
        // in its idle look. Last, it stops rendering and stops and releases the player.
        // mCurrentProgress and mTotalCount are kept.
        if (qhvcPlayer != null) {
            NetChangeDispatcher.unregister(PageEventDispatcher.formatPageKey(mVideoModel.pagerPosition, mVideoModel.viewPosition));
            mVideoModel.isEffectiveTimeDotting = false;
            mVideoModel.isPlayCompleteDotting = false;
            isPlayCompletion = false;
            mPlayInitBtn.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.VISIBLE);
            mProgressParent.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            mTimePop.setVisibility(View.GONE);
            mPlayInitTime.setVisibility(View.VISIBLE);
            mPlayBtn.setVisibility(View.GONE);
            mProgressNoThumb.setVisibility(View.GONE);
            mProgress.setProgress(0);
            mProgressNoThumb.setProgress(0);
            mPlayView.stopRender();
            qhvcPlayer.stop();
            qhvcPlayer.release();
            qhvcPlayer = null;
            // Pending auto-hide messages are dropped with the handler. With the handler null,
            // single taps do nothing until vod creates a new one.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 初始化播放器
     */
    private void vod(final boolean isReload) {
        // Builds a player for the bound model. It records the network type, creates the handler,
        // links the player and the texture view in both directions, sets the source, attaches
        // every callback and then prepares asynchronously.
        mCurrentNetStatus = NetworkUtils.getNetworkType();
        showOrHide();
        qhvcPlayer = new QHVCPlayer(mContext);
        qhvcPlayer.useSwapSurface(true);
        mPlayView.onPlay();
        mPlayView.setPlayer(qhvcPlayer);
        qhvcPlayer.setDisplay(mPlayView);
        try {
            Map<String, Object> param = new HashMap<>();
            // The decode-mode value is chosen only by autoDecoded.
            param.put("com.qihoo.videocloud.QHVCPlayer.decodeMode", autoDecoded ? 11 : 10);
            // A rebuild starts where the last play was; the player applies it once prepared.
            if (isReload) param.put("com.qihoo.videocloud.QHVCPlayer.position", mCurrentProgress > 98 ? 1 : mTotalCount * mCurrentProgress / 100);
            qhvcPlayer.setDataSource(1, mVideoModel.video_play_url, channelId, "", param);
        } catch (Exception e) {
            // If setting the source throws, no listeners are attached and preparation never
            // starts; the player is released and the card goes back to idle.
            stopPlay();
            return;
        }

        // When the player is prepared, it turns on resolution adaptation with a listener that does
        // nothing and starts playback. It then hides the idle views, shows the thin bar, lets the
        // gesture layer intercept touches and shows the pause icon.
        qhvcPlayer.setOnPreparedListener(new IQHVCPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                qhvcPlayer.setResolutionAdapt(true, new IQHVCPlayerAdvanced.QHVCSwitchResolutionListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onSuccess(int index, String url) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
                qhvcPlayer.start();
                mTitle.setVisibility(GONE);
                mPlayBtn.setVisibility(GONE);
                fadeIn(mProgressNoThumb, 0f, 1f, 400);
                mPlayInitBtn.setVisibility(GONE);
                mPlayInitTime.setVisibility(GONE);
                mGestureView.setInterceptTouchEvent(true);
                mPlayBtn.setImageDrawable(null);
                mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_pause));
            }
        });
        // mWidth and mHeight belong to this listener and hold the last size. A repeated size
        // returns early, so the work below runs only on the first size and on changes.
        qhvcPlayer.setOnVideoSizeChangedListener(new IQHVCPlayer.OnVideoSizeChangedListener() {
            int mHeight;
            int mWidth;

            @Override
            public void onVideoSizeChanged(int handle, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                if (mWidth == width && mHeight == height) {
                    return;
                }

                mWidth = width;
                mHeight = height;
                if (mPlayView != null) {
                    if (mPlayView.getSurfaceTexture() != null) {
                        // When the view is smaller than the video in either dimension, the buffer
                        // is made a square of the larger side and handed back to the player. For
                        // example, 1920x1080 gives 1920x1920.
                        if (mPlayView.getWidth() < width || mPlayView.getHeight() < height) {
                            mPlayView.getSurfaceTexture().setDefaultBufferSize(width > height ? width : height, width > height ? width : height);
                            qhvcPlayer.setSurface("onVideoSizeChanged", mPlayView.getSurfaceTexture());
                        }
                    }
                    // A reload seeks again with the same formula used for the start position. For
                    // example, percent 40 of total 90000 gives 36000, while a percent above 98
                    // seeks to 1.
                    if (isReload) {
                        if (mCurrentProgress > 98) {
                            qhvcPlayer.seekTo(1, true);
                        } else {
                            qhvcPlayer.seekTo(mTotalCount * mCurrentProgress / 100, true);
                        }
                    }
                    // The cover stays until the first frame size arrives. The ratio passed is the
                    // view's own width over height, not the video's.
                    mPlaceholder.setVisibility(GONE);
                    mPlayView.setVideoRatio((float) mPlayView.getWidth()
                            / mPlayView.getHeight());
                }
            }
        });
        // Every info callback is logged. Code 2001 installs a PCM listener that only logs, 2012 is
        // ignored, and 2013 logs an error when logging is enabled. Code 2010 renders one step
        // unless the player is paused, and 2014 pauses the surface.
        qhvcPlayer.setOnInfoListener(new IQHVCPlayer.OnInfoListener() {
            @Override
            public void onInfo(int handle, int what, int extra) {
                Logger.w(TAG, "onInfo handle: " + handle + " what: " + what + " extra: " + extra);
                if (what == 2001) {
                    Logger.d(TAG, "livecloud first render use tick: ");
                    qhvcPlayer.setOnAudioPCMListener(new IQHVCPlayerAdvanced.OnAudioPCMListener() {
                        @Override
                        public void onAudioPCM(int handle, int id, ByteBuffer pcmBuffer, long timestamp, int channels, int sampleRate, int bitsPerSample) {
                            Logger.d(TAG, "handle = " + handle + ", id =" + id + ", buffer = " + pcmBuffer
                                    + ", timestamp = " + timestamp + ", channels = " + channels + ", sampleRate = " + sampleRate + ", bitsPerSample = " + bitsPerSample);
                        }
                    });
                } else if (what != 2012) {
                    if (what == 2013) {
                        if (Logger.LOG_ENABLE) {
                            Logger.e(TAG, "dvrender err");
                        }
                    } else if (what == 2010) {

                        if (mPlayView != null && qhvcPlayer != null && !qhvcPlayer.isPaused()) {
                            mPlayView.render_proc(1, 0);
                        }
                    } else if (what == 2014) {
                        if (mPlayView != null) {
                            mPlayView.pauseSurface();
                        }
                    }
                }
            }
        });
        // The spinner and loading text are visible only between buffering start and stop.
        qhvcPlayer.setOnBufferingEventListener(new IQHVCPlayer.OnBufferingEventListener() {
            @Override
            public void onBufferingStart(int id) {
                mProgressBar.setVisibility(VISIBLE);
                mVideoLoadingTv.setVisibility(VISIBLE);
            }

            @Override
            public void onBufferingProgress(int id, int percent) {

            }

            @Override
            public void onBufferingStop(int id) {
                mProgressBar.setVisibility(View.GONE);
                mVideoLoadingTv.setVisibility(View.GONE);
            }
        });
        qhvcPlayer.setOnErrorListener(new IQHVCPlayer.OnErrorListener() {
            @Override
            public boolean onError(int handle, int what, int extra) {
                return false;
            }
        });
        qhvcPlayer.setOnSeekCompleteListener(new IQHVCPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(int handle) {

            }
        });
        // On completion it marks the play as completed for the play button, clears the film003
        // flag so the next play may report again, and shows the replay icon.
        qhvcPlayer.setOnCompletionListener(new IQHVCPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(int handle) {
                isPlayCompletion = true;
                mVideoModel.isEffectiveTimeDotting = false;
                fadeIn(mPlayBtn, 0f, 1f, 400);
                mPlayBtn.setImageDrawable(null);
                mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_play_reload));
                // Event film004 is reported once per completion, while the channel for this pager
                // exists. Clicks clear the flag again.
                if (!mVideoModel.isPlayCompleteDotting && ChannelRepository.getChannel(mPagerPosition) != null) {
                    attrs.clear();
                    attrs.put("video_date", ChannelRepository.getChannel(mPagerPosition).ChannelPosition);
                    attrs.put("video_title", mVideoModel.title);
                    Common.getQdas().reportEvent("film004", attrs);
                    mVideoModel.isPlayCompleteDotting = true;
                }
            }
        });
        // Only stores the latest stats in the fields above.
        qhvcPlayer.setOnPlayerNetStatsListener(new IQHVCPlayerAdvanced.OnPlayerNetStatsListener() {
            @Override
            public void onPlayerNetStats(int id, long httpBytes,
                                         long p2pBytes, long cdnDownloadSpeed, long videoDownloadSpeed,
                                         long videoReadFrameRate, long videoReadRate, long audioReadRate,
                                         long videoDecodeRate, long audioDecodeRate) {
                downloadBitratePerSecond = httpBytes + p2pBytes;
                videoBitratePerSecond = videoReadRate;
                videoFrameRatePerSecond = videoReadFrameRate;
            }
        });
        // The first progress callback sets isStartPlay, and gestures and single taps do nothing
        // until then.
        qhvcPlayer.setOnProgressChangeListener(new IQHVCPlayer.onProgressChangeListener() {
            @Override
            public void onProgressChange(int id, int total, int current) {
                isStartPlay = true;
                int progress = 0;
                // The percent is integer arithmetic, so it truncates. For example, current 45000
                // of total 90000 gives 50, and 899 of 1000 gives 89. While current is 0, progress
                // stays 0 without dividing, and so does a total still reported as 0.
                if (current != 0 && total != 0)
                    progress = current * 100 / total;
                mProgress.setProgress(progress);
                mProgressNoThumb.setProgress(progress);
                // mCurrentProgress keeps the same percent. mTotalCount keeps the last total so a
                // reload can seek back to the same point.
                mCurrentProgress = progress;
                mTotalCount = total;
                mProgressLeftTv.setText(TimeFormatter.formatDuration(current));
                mProgressRightTv.setText(TimeFormatter.formatDuration(total));
                // Event film003 is reported once the percent passes 5. The model flag keeps it to
                // one report per play, sent while the channel for this pager exists. The flag is
                // cleared by stopPlay, by completion and by the initial play button.
                if (!mVideoModel.isEffectiveTimeDotting && mCurrentProgress > 5 && ChannelRepository.getChannel(mPagerPosition) != null) {
                    attrs.clear();
                    attrs.put("video_date", ChannelRepository.getChannel(mPagerPosition).ChannelPosition);
                    attrs.put("video_title", mVideoModel.title);
                    Common.getQdas().reportEvent("film003", attrs);
                    mVideoModel.isEffectiveTimeDotting = true;
                }

            }
        });
        qhvcPlayer.setOnBufferingUpdateListener(new IQHVCPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(int handle, int percent) {

            }
        });

        // If preparing throws, the player is released and the card returns to its idle look.
        try {
            qhvcPlayer.prepareAsync();
        } catch (Exception e) {
            stopPlay();
        }
    }


    //处理封面图
    public void handlePlaceholder() {
        // Skips loading when no model is bound or the hosting activity is destroyed.
        if (mVideoModel == null || ScreenUtils.isActivityDestroyed((Activity) mContext)) {
            return;
        }
        // The cover is loaded through the shared holder with a placeholder and center crop,
        // straight into the cover view.
        ManagerHolder holder = ManagerSingleton.getInstance().createHolder(mContext);
        TranscodeHelper.RequestWrapper wrapper = new TranscodeHelper.RequestWrapper<>(holder.manager.load(mVideoModel.cover), holder.context);
        wrapper.request = wrapper.request.withPlaceholder();
        wrapper.request = wrapper.request.withCenterCrop();
        wrapper.request.into(mPlaceholder);
    }


    /**********************************************************************
     * listener
     *********************************************************************/
    private RelativeLayout mTimePop;
    private TextView mPlayTimePop;
    private TextView mPlaydurationPop;
    /**
     * oldProgress is the seekbar percent at touch-down, and newProgress is the drag target
     * computed from it.
     */
    private int newProgress = 0;
    private int oldProgress = 0;
    /**
     * Last total reported by the progress callback, used to compute the reload position.
     */
    private int mTotalCount;

    /**
     * Creates a new handler on the calling thread's looper, replacing any previous one. Every
     * message is consumed: message 1 hides the controls and message 2 hides the popup.
     */
    public void showOrHide() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MESSAGE_SHOW_OR_HIDE) {
                    fadeOut();
                } else if (msg.what == MESSAGE_POP_SHOW_OR_HIDE) {
                    fadeOut(mTimePop);
                }
                return true;
            }
        });
    }


    @Override
    public void onBrightnessGesture(MotionEvent firstDown,
                                    MotionEvent secondDown, float distanceX, float distanceY) {

    }

    @Override
    public void onDown(MotionEvent e) {
        oldProgress = mProgress.getProgress();
    }

    @Override
    public void onEndFF_REW(MotionEvent e) {
        if (isStartPlay) {
            if (qhvcPlayer != null)
                qhvcPlayer.seekTo(qhvcPlayer.getDuration() * mCurrentProgress / 100, true);
            if (handler.hasMessages(MESSAGE_POP_SHOW_OR_HIDE)) {
                handler.removeMessages(MESSAGE_POP_SHOW_OR_HIDE);
            }
            mPlayBtn.setImageDrawable(null);
            mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_pause));
            fadeOut(mTimePop);
        }
    }

    /**
     * 快进快退gesture
     */
    @Override
    public void onFF_REWGesture(MotionEvent firstDown, MotionEvent secondDown,
                                float distanceX, float distanceY) {
        // Ignored until playback has reported progress.
        if (isStartPlay) {
            // The whole drag from the first touch is used, not the per-event distance. With a 1000
            // px wide layer and base 30, moving +250 px gives 55, and -400 px gives -10, which is
            // clamped to 0.
            float moveLenght = secondDown.getX() - firstDown.getX();
            if (moveLenght > 0) {
                newProgress = (int) (oldProgress + (moveLenght / mGestureView.getWidth()) * 100);
                if (newProgress > 100) {
                    newProgress = 100;
                }
            } else {
                newProgress = (int) (oldProgress + (moveLenght / mGestureView.getWidth()) * 100);
                if (newProgress < 0) {
                    newProgress = 0;
                }
            }
            mProgressNoThumb.setProgress(newProgress);
            mProgress.setProgress(newProgress);
            if (qhvcPlayer != null) {
                // The popup shows the target time as duration times percent over 100, next to the
                // total duration.
                mPlaydurationPop.setText("/" + TimeFormatter.formatDuration(qhvcPlayer.getDuration()));
                mPlayTimePop.setText(TimeFormatter.formatDuration(qhvcPlayer.getDuration() * newProgress / 100));
            }
            // The hide is scheduled 1500 ms after the popup first appears. Later moves don't
            // extend it.
            if (mTimePop.getVisibility() == GONE) {
                handler.removeMessages(MESSAGE_POP_SHOW_OR_HIDE);
                handler.sendEmptyMessageDelayed(MESSAGE_POP_SHOW_OR_HIDE, 1500);
                fadeIn(mTimePop, 0f, 1f, 400);
            }
        }

    }

    @Override
    public void onSingleTapGesture(MotionEvent event) {
        // Toggles the controls. Showing them replaces any pending auto-hide with a new one after
        // TIMEMAX. Hiding them cancels the auto-hide.
        if (isStartPlay && handler != null) {
            if (mProgressParent.getVisibility() == VISIBLE) {
                if (handler.hasMessages(MESSAGE_SHOW_OR_HIDE)) {
                    handler.removeMessages(MESSAGE_SHOW_OR_HIDE);
                }
                fadeOut();
            } else {
                fadeIn();
                handler.removeMessages(MESSAGE_SHOW_OR_HIDE);
                handler.sendEmptyMessageDelayed(MESSAGE_SHOW_OR_HIDE, TIMEMAX);
            }
        }
    }

    @Override
    public void onVolumeGesture(MotionEvent firstDown, MotionEvent secondDown,
                                float distanceX, float distanceY) {

    }

    @Override
    public void onDoubleTapGesture(MotionEvent e) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_item_player_btn:
                if (qhvcPlayer != null && qhvcPlayer.isPlaying()) {
                    qhvcPlayer.pause();
                    mPlayBtn.setImageDrawable(null);
                    mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_play));
                } else if (qhvcPlayer != null && isPlayCompletion) {
                    isPlayCompletion = false;
                    qhvcPlayer.seekTo(1);
                    mProgress.setEnabled(false);
                    mTitle.setVisibility(GONE);
                    mProgressParent.setVisibility(GONE);
                    mPlayBtn.setVisibility(GONE);
                    fadeIn(mProgressNoThumb, 0f, 1f, 400);
                    mPlaceholder.setVisibility(GONE);
                    mPlayBtn.setImageDrawable(null);
                    mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_pause));
                } else {
                    if (qhvcPlayer == null) {
                        mVideoModel.isPlayCompleteDotting = false;
                        return;
                    }
                    qhvcPlayer.start();
                    fadeOut();
                    mPlayBtn.setImageDrawable(null);
                    mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_pause));
                }
                break;
            case R.id.video_item_player_init_btn:
                // Clears the film003 flag, then notifies scroll listeners before registering and
                // building a player. Any stopPlay this card triggers on itself therefore runs
                // while no player exists, and does nothing.
                mVideoModel.isEffectiveTimeDotting = false;
                PageEventDispatcher.notifyScrollListeners(mPagerPosition, mViewPosition);
                NetChangeDispatcher.register(PageEventDispatcher.formatPageKey(mVideoModel.pagerPosition, mVideoModel.viewPosition), this);
                vod(false);
                break;
            default:
                break;
        }
        // Every click that reaches here clears the completion flag, so film004 can be reported
        // again.
        mVideoModel.isPlayCompleteDotting = false;
    }

    /**
     * 滚动pager
     */
    @Override
    public void onPageScroll(int pagerPosition, int viewPosition) {
        //当前滚动的页面不是自己所在的页面
        if (pagerPosition != mPagerPosition) {
            VideoGestureRelativeLayout.isGestureEnabled = false;
            isStartPlay = false;
            mGestureView.setInterceptTouchEvent(false);
            stopPlay();
        } else if (viewPosition == mViewPosition) {
            VideoGestureRelativeLayout.isGestureEnabled = false;
            isStartPlay = false;
            mGestureView.setInterceptTouchEvent(false);
            stopPlay();
        }
    }

    /**
     * 网络切换
     */
    @Override
    public void onNetChange(String netType) {
        // Acts only when a connection comes back while the stored status is "NONE" and a player
        // exists. It tears down the view and player and calls vod(true) to restart at the last
        // percent. "NONE" is only recorded. Other values are ignored.
        switch (netType) {
            case "AUTO":
            case "MOBILE":
            case "WIFI":
                if (qhvcPlayer != null && "NONE".equals(mCurrentNetStatus)) {
                    qhvcPlayer.start();
                    mCurrentNetStatus = netType;
                    mPlayView.stopRender();
                    mPlayView.onStop();
                    mPlayView.setPlayer(null);
                    qhvcPlayer.stop();
                    qhvcPlayer.release();
                    qhvcPlayer = null;
                    vod(true);
                }
                break;
            case "NONE":
                mCurrentNetStatus = netType;
                break;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mCurrentProgress = progress;
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mCurrentProgress = 0;
        if (handler.hasMessages(MESSAGE_SHOW_OR_HIDE)) {
            handler.removeMessages(MESSAGE_SHOW_OR_HIDE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (qhvcPlayer != null) {
            qhvcPlayer.seekTo(qhvcPlayer.getDuration() * mCurrentProgress / 100, true);
            mPlayBtn.setImageDrawable(null);
            mPlayBtn.setImageDrawable(getResources().getDrawable(R.mipmap.video_pause));
            fadeOut();
        }
    }

    /**
     * progress所在的布局传递进来的触摸事件处理方法
     *
     * @param v     传递进来的view
     * @param event 传递进来的触摸事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Rect bounds = new Rect();
        //获得进度条的范围
        mProgress.getHitRect(bounds);
        //如果触摸的范围满足这些条件就将触摸的焦点传递到进度条上
        if (event.getY() >= (bounds.top - 100) && event.getY() <= (bounds.bottom + 100) && event.getX() >= (bounds.left) && event.getX() <= (bounds.right)) {
            //重置位置
            float y = bounds.top + bounds.height() / 2;
            float x = event.getX() - bounds.left;
            if (x < 0) {
                x = 0;
            } else if (x > bounds.width()) {
                x = bounds.width();
            }
            //创建一个新的MotionEvent
            MotionEvent mevent = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), event.getAction(), x, y,
                    event.getMetaState());
            return mProgress.onTouchEvent(mevent);
        }
        return false;
    }

    @Override
    public void refresh(BaseModel data) {
        if (data instanceof VideoModel) {
            this.mVideoModel = (VideoModel) data;
        }
        mPagerPosition = mVideoModel.pagerPosition;
        mViewPosition = mVideoModel.viewPosition;
        String pageKey = PageEventDispatcher.formatPageKey(mVideoModel.pagerPosition, mVideoModel.viewPosition);
        PageEventDispatcher.registerPageListener(pageKey, this);
        setViewData();
        handlePlaceholder();
    }

}
