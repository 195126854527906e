package com.qihoo.livecloud.recorder.hc;

import android.opengl.EGLContext;

/**
 * STAND-IN for the recorder's EGL display and context (GPU), which cannot run here. It makes no EGL
 * call; it only keeps whether it was released.
 */
public class HCEglCore {
    public static final int FLAG_RECORDABLE = 1;

    final int flags;
    boolean released;

    public HCEglCore(EGLContext sharedContext, int flags) {
        this.flags = flags;
    }

    public void release() {
        released = true;
    }
}
