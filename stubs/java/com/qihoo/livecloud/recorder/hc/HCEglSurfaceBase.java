package com.qihoo.livecloud.recorder.hc;

/**
 * STAND-IN for an EGL window surface of the recorder (GPU), which cannot run here. It keeps its
 * window and the last presentation time; nothing is drawn, so swapBuffers only reports success.
 */
public class HCEglSurfaceBase {
    protected HCEglCore mEglCore;
    private Object mWindow;
    private long mPresentationTime;

    protected HCEglSurfaceBase(HCEglCore eglCore) {
        mEglCore = eglCore;
    }

    public void createWindowSurface(Object surface) {
        if (mWindow != null) {
            throw new IllegalStateException("surface already created");
        }
        mWindow = surface;
    }

    public void releaseEglSurface() {
        mWindow = null;
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return mWindow != null;
    }

    public void setPresentationTime(long nsecs) {
        mPresentationTime = nsecs;
    }
}
