package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Recordable EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
public class HCWindowSurface extends HCEglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * This constructor keeps no Surface, so release() frees only the EGL surface and recreate()
     * throws.
     */
    public HCWindowSurface(HCEglCore eglCore, SurfaceTexture surface) {
        super(eglCore);
        createWindowSurface(surface);
    }
    
    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is called.
     */
    public HCWindowSurface(HCEglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so, with the Surface as well).
     */
    @SuppressLint("NewApi")
	public void release() {
        // The EGL surface is released before the Surface it wraps.
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            // The field is cleared even when the Surface is not ours, so a repeated release()
            // never touches it.
            mSurface = null;
        }
    }

    /**
     * Recreates the EGLSurface for the Surface we were handed earlier, using the new EGL core.
     * <p>
     * Only supported when this surface was created from a Surface.
     */
    public void recreate(HCEglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // The core is swapped first so the new EGL surface is created on newEglCore.
        mEglCore = newEglCore;          // switch to new context
        createWindowSurface(mSurface);  // create new surface
    }
}
