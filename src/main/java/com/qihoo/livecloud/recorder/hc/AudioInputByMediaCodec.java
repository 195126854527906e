/*
 * Encodes raw PCM chunks to AAC with MediaCodec and writes the encoded samples into a track of the
 * MediaMuxer passed to setMuxer. The producer calls muxerWriteData; the first call sets up a pool
 * of reusable byte arrays, a one-thread executor, the encoder and a recording thread, and each
 * call copies the chunk into the output queue while encoding is on. The recording thread wakes on
 * mPollLock once per notification and submits a task that takes one chunk, stamps it with
 * System.nanoTime minus accumulated pause time and feeds it to the encoder, draining encoded
 * output to the muxer first. Chunks reach the encoder only after start() and after addTrack has
 * registered the track; stop() waits for queued tasks and unInit releases the encoder.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class AudioInputByMediaCodec {
    private static final String TAG = "AudioInput";

    public static final int FRAME_RATE = 25;

    private final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    private MediaCodec mAudioEncoder;
    private MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();

    private MediaMuxer mMuxer;
    private int mAudioTrackIndex = -1;
    /**
     * Guards mMuxer.writeSampleData and writeTimeStamp in drainEncoder; it is public, so code
     * outside the class can take the same lock.
     */
    public final Object saveAudioAndVideo_lock = new Object();

    private AudioManager audioManager;

    private boolean isMute = false;

    //每个音频包大小
    private int packageSize = 0;

    private boolean initDone = false;

    /**
     * Both the pool size and the capacity of each queue.
     */
    private static final int QUEUE_NUM = 5;

    /**
     * Each muxerWriteData call, and stop(), notifies this lock to wake the recording thread.
     */
    private Object mPollLock = new Object();

    private LinkedBlockingQueue<byte[]> mInputQueue = null;
    private LinkedBlockingQueue<byte[]> mOutputQueue = null;

    private ExecutorService mEncodeExecutor = null;
    /**
     * Chunks are accepted for encoding only while fewer than this many wait in the output queue;
     * beyond that they go back to the pool and are dropped.
     */
    private static final int QUEUE_FRAME = 3;
    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private AtomicBoolean isEncoding = new AtomicBoolean(false);

    private AtomicBoolean mPrepareOk = new AtomicBoolean(false);

    private long pauseStartTime = 0;
    /**
     * Total paused time in nanoseconds, subtracted from every timestamp so paused time leaves no
     * gap in the audio track.
     */
    private long pauseToResumeCoastTime = 0;

    private long lastPauseToResumeCoastTime = 0;

    boolean finishEncode = false;

    /**
     * Set once an end-of-stream buffer is queued; from then on _offerAudioEncoder ignores every
     * chunk.
     */
    boolean noEncode = false;

    public AudioInputByMediaCodec() {
    }

    public void init( ) {
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    public boolean isMute() {
        return isMute;
    }

    private void _offerAudioEncoder(byte[] audioData, long readTs) {

        // Frames are dropped until addTrack has stored a track index.
        if (noEncode) return;
        if (mAudioTrackIndex == -1) {
            return;
        }
        if (audioStartTime == 0) {
            audioStartTime = readTs;
        }

        PlayerLogger.i(TAG, "*****presentationTimeNs:" + readTs);
        totalInputAudioFrameCount++;
        audioBytesReceived += audioData.length;
        // Draining first frees output buffers, so the blocking dequeueInputBuffer below can get an
        // input slot.
        drainEncoder(mAudioEncoder, mAudioBufferInfo, mAudioTrackIndex, false);

        try {
            ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
            // A timeout of -1 waits until an input buffer is free; a negative index is skipped,
            // dropping the chunk.
            int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(audioData);
                if (!isRecording.get()) {
                    PlayerLogger.i(TAG, "LiveCloudPlayer EOS received in offerEncoder");
                    // readTs is in nanoseconds and MediaCodec takes microseconds: 2,000,000,000 ns
                    // becomes 2,000,000 µs. Once recording is off, this chunk is flagged end of
                    // stream.
                    mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, audioData.length, readTs / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    noEncode = true;
                } else {
                    mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, audioData.length, readTs / 1000, 0);
                }
            }
        } catch (Throwable t) {
            PlayerLogger.e(TAG, "_offerAudioEncoder exception");
            t.printStackTrace();
        }
    }

    /**
     * Per-frame counters and first-frame time, updated in _offerAudioEncoder.
     */
    int totalInputAudioFrameCount = 0;
    long audioBytesReceived = 0;
    long audioStartTime = 0;

    // Writes the encoder's output to the MediaMuxer
    private synchronized void drainEncoder(final MediaCodec encoder, final MediaCodec.BufferInfo bufferInfo,
                                           final int trackIndex, boolean endOfStream) {

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        PlayerLogger.i(TAG, "****presentationTimeNs1:" + bufferInfo.presentationTimeUs);
        // drainEncoder is synchronized on this object, so executor tasks and other callers never
        // pull encoder output at the same time.
        int encoderStatus = -5;

        while (true) {

            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    // Without endOfStream it returns as soon as no output arrives within 10 ms;
                    // with it, it keeps polling until the end-of-stream flag. The only call in
                    // this class passes false.
                    break;      // out of while
                } else {
                    continue;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Before API 21 the output buffer array can be replaced, so the index must be
                // looked up in the new array.
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            } else if (encoderStatus < 0) {
                PlayerLogger.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus
                            + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config buffers hold codec setup data, not audio; size 0 keeps them out
                    // of the muxer, which gets that data from the track format given in addTrack.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // Limits the buffer to the valid bytes the codec reported, as the muxer writes
                    // from position to limit.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    synchronized (saveAudioAndVideo_lock) {
                        if (mMuxer != null) {
                            //防止时间戳相等
                            if (bufferInfo.presentationTimeUs <= writeTimeStamp) {
                                PlayerLogger.e(TAG, "-----presentationTimeUs <= writeTimeStamp：presentationTimeUs" + bufferInfo.presentationTimeUs + "--------writeTimeStamp:" + writeTimeStamp);
                                bufferInfo.presentationTimeUs = writeTimeStamp + 1;
                            }
                            mMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                            writeTimeStamp = bufferInfo.presentationTimeUs;
                        }
                    }
                    PlayerLogger.d(TAG, "-----mMuxer.writeSampleData---audio +bufferInfo.presentationTimeUs：" + bufferInfo.presentationTimeUs + "--------bufferInfo.size:" + bufferInfo.size);
                }
                // Every dequeued output buffer is returned to the codec, written or not, or the
                // encoder runs out of output slots.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        PlayerLogger.d(TAG, "reached end of stream unexpectedly");
                    }
                    PlayerLogger.d(TAG, "****break");
                    break;      // out of while
                }
            }
        }

    }

    public void muxerWriteData(ByteBuffer dataBuf, int dataLength, long timeStamp, int channelCount, int mAudioType, int sampleRate) {

        if (!initDone) {
            // The first call fixes chunk size, channel count and sample rate for the rest of this
            // object's life, as initDone is never cleared.
            initAudioRecord(dataLength, channelCount, mAudioType, sampleRate);
            initDone = true;
        }

        // The queues are read once, as unInit() may clear the fields meanwhile.
        LinkedBlockingQueue<byte[]> inputQueue = mInputQueue;
        LinkedBlockingQueue<byte[]> outputQueue = mOutputQueue;
        // Without a muxer the chunk is discarded, but the notify below still runs.
        if (mMuxer != null) {

            byte[] buff = null;

            if (inputQueue != null) {
                buff = inputQueue.poll();
            }

            // A pooled array is reused only if its length matches this chunk; otherwise a new one
            // is made.
            if (buff == null || (buff != null && buff.length != dataLength)) {
                buff = new byte[dataLength];
            }

            // Copies dataLength bytes from the current position, which must leave at least that
            // many bytes remaining, then rewinds to position 0 for the caller.
            dataBuf.get(buff, 0, dataLength);
            dataBuf.rewind();

            if (isEncoding.get()) {
                if (outputQueue != null && outputQueue.size() < QUEUE_FRAME && mEncodeExecutor != null && !mEncodeExecutor.isShutdown()) {
                    outputQueue.offer(buff);
                } else {
                    PlayerLogger.d(TAG, "drop audio,because encode long time");
                    if (inputQueue != null) {
                        inputQueue.offer(buff);
                    }
                }
            } else {
                if (inputQueue != null) {
                    inputQueue.offer(buff);
                }
            }
        }

        // One notify per chunk lets the recording thread submit one encode task per chunk.
        synchronized (mPollLock) {
            mPollLock.notifyAll();
        }
    }

    private void initAudioRecord(int dataLength, int channelCount, int mAudioType, int sampleRate) {
        if (packageSize != dataLength) {
            packageSize = dataLength;
        }

        initQueue();

        if (mEncodeExecutor == null) {
            mEncodeExecutor = Executors.newFixedThreadPool(1);
        }

        prepareEncoder(channelCount, mAudioType, sampleRate);
        startRecord();
    }

    private void initQueue() {
        if (mInputQueue == null) {
            // The pool starts with QUEUE_NUM arrays of packageSize bytes; the output queue starts
            // empty. Both are made once, only while mInputQueue is null.
            mInputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
            for (int i = 0; i < QUEUE_NUM; i++) {
                byte[] buf = new byte[packageSize];
                mInputQueue.offer(buf);
            }

            mOutputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
        }
    }

    private void prepareEncoder(int channelCount, int mAudioType, int sampleRate) {

        try {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            // Fixed 128 kbit/s AAC-LC; an input chunk larger than 16384 bytes may not fit an
            // encoder input buffer.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            try {
                mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If createEncoderByType failed, mAudioEncoder is null and this throws; the outer
            // catch leaves mPrepareOk false, so addTrack fails after its wait.
            mAudioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            // Signals addTrack, which may be polling on another thread, that the output format can
            // be read.
            mPrepareOk.set(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecord() {
        // Only one recording thread is started per object while isRecording is true.
        if (isRecording.get()) {
            return;
        }
        isRecording.set(true);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (isRecording.get()) {
                        if (isEncoding.get()) {
                            synchronized (mPollLock) {
                                // Blocks until muxerWriteData or stop() notifies; a wake with an
                                // empty queue, or after stop() shuts the executor, just loops
                                // back.
                                mPollLock.wait();
                            }

                            if (mOutputQueue == null || mEncodeExecutor == null || mEncodeExecutor.isShutdown() || mOutputQueue.size() <= 0) {
                                continue;
                            }
                            mEncodeExecutor
                                    .execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The field is read once into a local, as unInit may
                                            // null it while the task runs.
                                            LinkedBlockingQueue<byte[]> outputQueue = mOutputQueue;
                                            if (outputQueue != null && isRecording.get()) {
                                                byte[] audioData = outputQueue.poll();
                                                if (isEncoding.get() && audioData != null) {
                                                    // Timestamp in nanoseconds, moved back by total
                                                    // pause time, e.g. 10 s now with 2 s paused gives 8
                                                    // s.
                                                    long timestamp = System.nanoTime() - pauseToResumeCoastTime;
                                                    if (pauseToResumeCoastTime != 0) {
                                                        PlayerLogger.d(TAG, "TimeStamp------audio-----"
                                                                + "pauseToResumeCoastTime:" + pauseToResumeCoastTime + "---timestamp:" + timestamp);
                                                    }

                                                    _offerAudioEncoder(audioData, timestamp);
                                                }

                                            }
                                        }
                                    });
                        }
                    }
                } catch (Exception e) {
                    PlayerLogger.e(TAG, "drop audio,Exception = " + e.getMessage());
                    e.printStackTrace();
                }
                PlayerLogger.d(TAG, "drop audio,exit");
                // Any exit, normal or by exception, leaves both flags false, so a later
                // startRecord can start a new thread.
                isEncoding.set(false);
                isRecording.set(false);
            }
        };

        thread.setName("RecorderAudioInput");
        thread.start();
    }

    public boolean addTrack() {
        int count = 0;
        // Waits up to 40 times 50 ms (2 s) for prepareEncoder, which runs on the first
        // muxerWriteData call.
        while (!mPrepareOk.get() && ++count <= 40) {
            try {
                PlayerLogger.v(TAG, "Audio-----addTrack()----Thread.sleep(20)--");
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!mPrepareOk.get()) {
            return false;
        }
        try {
            MediaFormat mMediaFormat = mAudioEncoder.getOutputFormat();
            // mMuxer must be set first; a null muxer or a muxer that refuses the track ends in
            // false and leaves the track index unchanged.
            mAudioTrackIndex = mMuxer.addTrack(mMediaFormat);
        } catch (Exception e) {
            PlayerLogger.e(TAG, "-----addTrack----- error:" + e.getMessage());
            return false;
        }
        PlayerLogger.d(TAG, "-----addTrack------mAudioTrackIndex:" + mAudioTrackIndex);
        return true;
    }

    public boolean isEncoding() {
        return isEncoding.get();
    }

    public void start() {
        // Only while this flag is set are chunks queued and encoded; pauseTansport and stop()
        // clear it.
        isEncoding.set(true);
    }

    public void pauseRecord() {
        // Only records when the pause began; it does not stop encoding.
        pauseStartTime = System.nanoTime();
    }

    public void resumeRecrod() {
        if (pauseStartTime != 0) {
            long pauseCoastTime = System.nanoTime() - pauseStartTime;
            // Adds this pause to the total of earlier ones: a 2 s pause then a 3 s pause give an
            // offset of 5 s.
            pauseToResumeCoastTime = pauseCoastTime + lastPauseToResumeCoastTime;
            lastPauseToResumeCoastTime = pauseToResumeCoastTime;
        }
    }

    public void pauseTansport() {
        isEncoding.set(false);
    }

    /**
     * This returns only after the queued encode tasks have finished. Afterwards mEncodeExecutor is
     * null and initDone stays true, so a later start() alone sends no frames to the encoder. It
     * holds no lock while it waits, as the tasks take this object's lock in drainEncoder.
     */
    public void stop() {
        PlayerLogger.i(TAG, "audio stop start");

        isEncoding.set(false);

        synchronized (mPollLock) {
            // Wakes the recording thread if it is waiting, so it sees that encoding is off.
            mPollLock.notifyAll();
        }

        if (mEncodeExecutor != null) {
            mEncodeExecutor.shutdown();
            try {
                // With Long.MAX_VALUE days the wait has no practical limit.
                mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncodeExecutor = null;
        }

        PlayerLogger.i(TAG, "audio stop end");
    }

    /**
     * The recording thread leaves its loop at its next check. The encoder is stopped and
     * released here; the muxer is not.
     */
    public void unInit() {
        isRecording.set(false);
        isEncoding.set(false);
        mPrepareOk.set(false);
        finishEncode = true;
        // Queues are emptied and dropped; muxerWriteData works on local copies of these fields.
        if (mInputQueue != null) {
            mInputQueue.clear();
        }
        if (mOutputQueue != null) {
            mOutputQueue.clear();
        }

        mInputQueue = null;
        mOutputQueue = null;
        if (mAudioEncoder != null) {
            try {
                // A failing stop() is caught, so release() still runs.
                mAudioEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }

    public boolean setMuxer(MediaMuxer mMuxer) {
        this.mMuxer = mMuxer;
        // The muxer is stored before addTrack, which registers the audio track on it.
        return addTrack();
    }

    /**
     * Presentation time in µs of the last sample written to the muxer, read and set under
     * saveAudioAndVideo_lock.
     */
    private long writeTimeStamp = 0;

}
