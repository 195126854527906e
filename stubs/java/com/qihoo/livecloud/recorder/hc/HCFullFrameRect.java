package com.qihoo.livecloud.recorder.hc;

/**
 * STAND-IN for the recorder's full-screen quad drawn with GL (GPU), which cannot run here. It hands
 * out texture ids and draws nothing.
 */
public class HCFullFrameRect {
    private static int sNextTexture = 1;
    private final HCTexture2dProgram mProgram;

    public HCFullFrameRect(HCTexture2dProgram program) {
        mProgram = program;
    }

    public synchronized int createTextureObject() {
        return sNextTexture++;
    }

    public void drawFrame(int textureId, float[] texMatrix, boolean mirror) {
    }

    public void release(boolean doEglCleanup) {
    }
}
