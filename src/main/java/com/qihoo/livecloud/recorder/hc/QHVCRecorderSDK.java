/*
 * Groups the recorder's callback interfaces: the recording result, the source texture's lifecycle
 * and frames, and the encoder's release.
 */
package com.qihoo.livecloud.recorder.hc;

import android.graphics.SurfaceTexture;

/**
 * The recorder's callbacks.
 */
public class QHVCRecorderSDK {

    /**
     * Exactly one of the two is expected per recording; a failure carries an error code.
     */
    public interface RecordResultCallBack {
        void onRecordSuccess();

        void onRecordFailed(int errorCode);
    }

    /** The texture the recorder reads its frames from, and each new frame on it. */
    public interface SurfaceTextureListener {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onFrameAvailable();

        void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);
    }

    /**
     * Has only a success method and no failure path.
     */
    public interface EncoderReleaseFinishCallBack {
        void finishSuccess();
    }
}
