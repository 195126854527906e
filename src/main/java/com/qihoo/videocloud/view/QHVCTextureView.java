/*
 * Forwards the TextureView's surface life cycle to a player. The view is its own
 * SurfaceTextureListener, and the available, size-changed and setPlayer paths all go through
 * attach. attach passes the texture and a full-size viewport only while a player is set and
 * rendering is on. So onPlay has to come before the texture appears, or before setPlayer, for the
 * picture to reach the player. onStop drops both the flag and the player.
 */
package com.qihoo.videocloud.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;

/**
 * The view a player shows its picture on. It keeps its player and hands it every texture that
 * appears or changes later, with the viewport; setVideoRatio keeps the picture's aspect.
 */
public class QHVCTextureView extends TextureView implements ILiveCloudDisplay, TextureView.SurfaceTextureListener {
    private IQHVCPlayerAdvanced mPlayer;
    /**
     * Set only by onPlay and cleared by stopRender and onStop; it gates attach but not the notice
     * that the texture was destroyed.
     */
    private boolean mRendering;
    private float mVideoRatio;

    public QHVCTextureView(Context context) {
        this(context, null);
    }

    public QHVCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void onPlay() {
        mRendering = true;
    }

    public void setPlayer(IQHVCPlayerAdvanced player) {
        mPlayer = player;
        // If the texture already exists, its available callback has already passed, so attach runs
        // here instead.
        if (player != null && isAvailable()) {
            attach("setPlayer", getSurfaceTexture(), getWidth(), getHeight());
        }
    }

    public void stopRender() {
        mRendering = false;
    }

    public void onStop() {
        mRendering = false;
        mPlayer = null;
    }

    public void setVideoRatio(float ratio) {
        mVideoRatio = ratio;
        requestLayout();
    }

    /** A hook of the native renderer; the picture here goes straight to the texture. */
    public void render_proc(int type, int value) {
    }

    /** A hook of the native renderer; nothing to pause here. */
    public void pauseSurface() {
    }

    private void attach(String from, SurfaceTexture texture, int width, int height) {
        if (mPlayer != null && mRendering) {
            mPlayer.setSurface(from, texture);
            mPlayer.setSurfaceViewport(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mVideoRatio > 0 && getMeasuredWidth() > 0) {
            // Height follows width and the ratio, truncated: width 1080 with ratio 16/9 gives 607.
            // A ratio of 0 keeps the measured size.
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / mVideoRatio));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        attach("onSurfaceTextureAvailable", surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        attach("onSurfaceTextureSizeChanged", surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) {
            // The player receives a null texture even while rendering is off, as long as it is
            // still set.
            mPlayer.setSurface("onSurfaceTextureDestroyed", null);
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
