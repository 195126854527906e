package com.qihoo.livecloud.view.elgcore;

import android.graphics.SurfaceTexture;

import com.qihoo.videocloud.IQHVCPlayerAdvanced;

/**
 * STAND-IN for the SDK's GPU renderer, which draws decoded frames onto the display through EGL and
 * cannot run here. It hands the display texture itself to onSurfaceTextureCreated, so the player
 * decodes straight into the view, and reports it destroyed when it changes or on release.
 * Viewport and filters need the GPU and are ignored.
 */
public class SurfaceTextureEGLSurface {
    private SurfaceTextureListener listener;
    private SurfaceTexture current;

    public interface SurfaceTextureListener {
        void onFirstFrameAvailable();

        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);
    }

    public void init(SurfaceTextureListener listener, IQHVCPlayerAdvanced.SurfaceRenderListener renderListener) {
        this.listener = listener;
    }

    public void setSurface(SurfaceTexture texture) {
        if (texture == current) {
            return;
        }
        if (current != null && listener != null) {
            listener.onSurfaceTextureDestroyed(current);
        }
        current = texture;
        if (texture != null && listener != null) {
            listener.onSurfaceTextureCreated(texture);
        }
    }

    public void setSurfaceViewport(int x, int y, int width, int height) {
    }

    public void setFilterValues(float brightness, float contrast, float saturation) {
    }

    public void release() {
        setSurface(null);
        listener = null;
    }
}
