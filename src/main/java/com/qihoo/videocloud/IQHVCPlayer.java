/*
 * Holds the play-type constants and the listener contracts that IQHVCPlayerAdvanced's setters
 * accept; it declares no player commands itself.
 */
package com.qihoo.videocloud;

/**
 * The basic player: play types and the listeners every player reports through. Each callback
 * carries the player's handle first.
 */
public interface IQHVCPlayer {
    /**
     * Passed as playType to IQHVCPlayerAdvanced.setDataSource.
     */
    int PLAYTYPE_LIVE = 0;
    int PLAYTYPE_VOD = 1;

    interface OnPreparedListener {
        /**
         * This callback alone takes no handle, so one listener shared by several players cannot
         * tell which one is ready.
         */
        void onPrepared();
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(int handle);
    }

    interface OnCompletionListener {
        void onCompletion(int handle);
    }

    interface OnInfoListener {
        void onInfo(int handle, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(int handle, int what, int extra);
    }

    interface onProgressChangeListener {
        /**
         * total comes before progress in the arguments.
         */
        void onProgressChange(int handle, int total, int progress);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int handle, int width, int height);
    }

    interface OnBufferingEventListener {
        void onBufferingStart(int handle);

        void onBufferingProgress(int handle, int progress);

        void onBufferingStop(int handle);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int handle, int percent);
    }
}
