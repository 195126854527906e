package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Encodes frames drawn onto an input Surface as H.264 and writes them to an MPEG-4 file. The muxer
 * is started only after the encoder reports its output format.
 */
@SuppressLint("NewApi")
public class HCVideoEncoderCore {
	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced
															// Video Coding
	private static final String TAG = "VideoEncoderCore";
	/**
	 * A single worker runs drain tasks one at a time, so mBufferInfo, sps_pps and writeTimeStamp
	 * are touched by one drain at a time.
	 */
	ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
	private Surface mInputSurface;
	private MediaMuxer mMuxer;
	private MediaCodec mEncoder;
	private MediaCodec.BufferInfo mBufferInfo;
	private int mTrackIndex;
	private boolean mMuxerStarted;
	private String savePath;
	private long writeTimeStamp = 0;
	byte[] sps_pps = null;
	AudioInputByMediaCodec mAudioInput;

	public HCVideoEncoderCore(int width, int height, int bitRate, int frameRate,
			int iFrameInterval, String savePath,
			AudioInputByMediaCodec audioInputByMediaCodec, int orientationHint) {
		// A bitrateMode of -1 skips the bitrate mode and the quality, profile and level keys.
		this(width, height, bitRate, frameRate, iFrameInterval, savePath,
				audioInputByMediaCodec, orientationHint, -1);
	}

	/**
	 * Configures encoder and muxer state, and prepares the input Surface.
	 */
	public HCVideoEncoderCore(int width, int height, int bitRate, int frameRate,
			int iFrameInterval, String savePath,
			AudioInputByMediaCodec audioInputByMediaCodec, int orientationHint, int bitrateMode) {

		// A failure in this block is rethrown unchecked, like a muxer failure below.
		try {
			mAudioInput = audioInputByMediaCodec;
			mBufferInfo = new MediaCodec.BufferInfo();
			PlayerLogger.d(
					TAG,
					"VideoEncoderCore width : " + width + " --height : "
							+ height + "---fps:" + frameRate
							+ "---iframeInterval:" + iFrameInterval
							+ "----savePath:" + savePath + "----bitRate:"
							+ bitRate + ",bitrateMode:" + bitrateMode);

			MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
					width, height);

			// Set some properties. Failing to specify some of these can cause
			// the MediaCodec
			// configure() call to throw an unhelpful exception.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			if (bitrateMode != -1) {
				// Above API 27 the bitrate mode is only logged and never set on the format.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
					PlayerLogger.d(TAG, "HCVideoEncoderCore Build.VERSION.SDK_INT > 27 \uff0cVERSION: " + Build.VERSION.SDK_INT);
				} else {
					format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
					PlayerLogger.d(TAG, "HCVideoEncoderCore bitrateMode : " + bitrateMode);
				}
				format.setInteger(MediaFormat.KEY_QUALITY, 8);
				format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
				// A 1280x720 frame is exactly 921600 pixels, so it takes level 3.1. Only larger
				// frames take level 4.
				format.setInteger(MediaFormat.KEY_LEVEL, (width * height) > 921600
						? MediaCodecInfo.CodecProfileLevel.AVCLevel4 : MediaCodecInfo.CodecProfileLevel.AVCLevel31);
			}
			PlayerLogger.i(TAG, "format: " + format);
			// Create a MediaCodec encoder, and configure it with our format. Get
			// a Surface
			// we can use for input.
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

			// createInputSurface() must come after configure() and before start().
			mEncoder.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			mInputSurface = mEncoder.createInputSurface();
			mEncoder.start();
		} catch (Throwable e) {
			throw new RuntimeException("video encoder creation failed", e);
		}

		// Create a MediaMuxer. We can't add the video track and start() the
		// muxer here,
		// because our MediaFormat doesn't have the codec-specific data. It can only
		// be
		// obtained from the encoder after it has started processing data.
		try {
			PlayerLogger.d("TAG", "----------path:" + savePath);

			mMuxer = new MediaMuxer(savePath,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			mMuxer.setOrientationHint(orientationHint);
		} catch (IOException ioe) {
			// A muxer failure is rethrown unchecked, as encoder failures above are.
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}

		this.savePath = savePath;
		// This stays -1 until startRecordeAndMuxer() adds the video track.
		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	/**
	 * 地址有文件的话先删除
	 */
	public void checkFile() {
		// Only a regular file is deleted. A directory at savePath is left alone.
		File file = new File(savePath);
		PlayerLogger.d(TAG, " checkFile---");
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * Extracts all pending data from the encoder on the worker thread and forwards it to the muxer.
	 * <p>
	 * If endOfStream is not set, this returns when there is no more data to drain. If it is set, we send EOS
	 * to the encoder, and then iterate until we see EOS on the output.
	 */
	public void drainEncoder(final boolean end_of_stream) {
		// This returns at once. Draining happens later on the single worker thread.
		mThreadPool.execute(new Runnable() {
			public void run() {
				if (end_of_stream) {
					// End of stream is signalled on the worker so that this same loop sees the EOS
					// flag.
					mEncoder.signalEndOfInputStream();
				}

				ByteBuffer[] encoderOutputBuffers = null;
				try {
					encoderOutputBuffers = mEncoder.getOutputBuffers();

				} catch (Throwable e) {
				}

				while (true) {
					// If dequeue throws, the drain ends, an EOS drain included.
					int encoderStatus = -1;
					try {
						// The timeout is 10000 µs, which is 10 ms per attempt.
						encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
					} catch (Throwable e) {
						break;
					}
					if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// no output available yet
						if (!end_of_stream) {
							break; // out of while
						} else {
							PlayerLogger.i(TAG, "no output available, spinning to await EOS");
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						// not expected for an encoder
						try {
							encoderOutputBuffers = mEncoder.getOutputBuffers();
						} catch (Throwable e) {
							encoderOutputBuffers = null;
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// should happen before receiving buffers, and should only happen once
						startRecordeAndMuxer();
					} else if (encoderStatus < 0) {
						// unexpected result from encoder.dequeueOutputBuffer: encoderStatus
					} else { // encoderStatus >= 0
						if (encoderOutputBuffers != null) {
							ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
							if (encodedData != null) {
								// Codec config (SPS/PPS) is copied into sps_pps. The size is then
								// zeroed so it is not written as a sample.
								if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
									// Keep the codec config data (SPS/PPS) and don't write it as a sample.
									if (mBufferInfo.size > 0) {
										byte[] bb = new byte[mBufferInfo.size];
										encodedData.get(bb);
										sps_pps = new byte[bb.length];
										System.arraycopy(bb, 0, sps_pps, 0, bb.length);
									}

									mBufferInfo.size = 0;
								}
								if (mBufferInfo.size != 0) {
									// Adjust the ByteBuffer values to match BufferInfo
									encodedData.position(mBufferInfo.offset);
									encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

									// Samples that arrive before the muxer starts are dropped, but
									// still released. Audio starts with the first video sample
									// written. The audio input is read once, as release() clears it.
									AudioInputByMediaCodec audioInput = mAudioInput;
									if (mMuxerStarted && audioInput != null) {
										if (!audioInput.isEncoding()) {
											audioInput.start();
										}

										// This lock is shared with the audio input, so writes to
										// the muxer do not interleave.
										synchronized (audioInput.saveAudioAndVideo_lock) {
											// Timestamps must strictly increase. If the last write
											// was 5000 and the sample is at 5000 or less, it is
											// rewritten to 5001.
											if (mBufferInfo.presentationTimeUs <= writeTimeStamp) {
												PlayerLogger
														.e(TAG,
																"-----mBufferInfo.presentationTimeUs <writeTimeStamp:"
																		+ "---mBufferInfo.presentationTimeU:"
																		+ mBufferInfo.presentationTimeUs
																		+ "----writeTimeStamp:"
																		+ writeTimeStamp);

												mBufferInfo.presentationTimeUs = writeTimeStamp + 1;
											}

											try {
												mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
											} catch (IllegalStateException e) {
												e.printStackTrace();
											}

											writeTimeStamp = mBufferInfo.presentationTimeUs;
											PlayerLogger
													.d(TAG,
															"-----mMuxer.writeSampleData---video+mBufferInfo.size: "
																	+ mBufferInfo.size
																	+ "-----mBufferInfo.presentationTimeUs:"
																	+ mBufferInfo.presentationTimeUs);

										}
									}
								}
								try {
									// Every dequeued buffer is returned, including config and
									// dropped ones.
									mEncoder.releaseOutputBuffer(encoderStatus, false);
								} catch (Throwable e) {
									e.printStackTrace();
								}

								// The EOS check reads mBufferInfo after release. Only the flags
								// are used here.
								if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
									if (!end_of_stream) {
										PlayerLogger.d(TAG, "reached end of stream unexpectedly");
									} else {
										PlayerLogger.d(TAG, "end of stream reached");
									}
									break; // out of while
								}
							} else {
								break; // no output buffer, stop draining
							}
						} else {
							break; // no output buffers, stop draining
						}
					}
				}
			}
		});
	}


	/**
	 * Returns the encoder's input surface.
	 */
	public Surface getInputSurface() {
		return mInputSurface;
	}

	public void release() {
		// Audio teardown runs on its own thread, so release() does not wait for it.
		new Thread() {
			@Override
			public void run() {
				if (mAudioInput != null) {
					mAudioInput.stop();
					mAudioInput.unInit();
					mAudioInput = null;
				}
			}
		}.start();

		try {
			// Drain tasks that have not started yet are discarded; a running one is waited for.
			mThreadPool.shutdownNow();
			mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			if (mEncoder != null) {
				mEncoder.stop();
				mEncoder.release();
				mEncoder = null;
			}
		} catch (Throwable e) {
			if (mEncoder != null) {
				mEncoder.release();
			}
			mEncoder = null;
			mThreadPool = null;
		}

		if (mMuxer != null) {
			try {
				// stop() throws if the muxer never started. The muxer is then released and the
				// file deleted.
				mMuxer.stop();

				mMuxer.release();
				mMuxer = null;
			} catch (IllegalStateException exception) {

				PlayerLogger.e(TAG, " mMuxer.stop()" + exception.toString());
				mMuxer.release();
				mMuxer = null;
				checkFile();
			}
		}
	}

	public void startRecordeAndMuxer() {
		MediaFormat mediaFormat = mEncoder.getOutputFormat();
		// The track must be added before start(). mAudioInput must be non-null here.
		mTrackIndex = mMuxer.addTrack(mediaFormat);
		PlayerLogger.i(TAG, "-----addTrack------mTrackIndex:" + "video" + mTrackIndex);

		mAudioInput.setMuxer(mMuxer);

		mMuxer.start();
		// From this point drain tasks write video samples.
		mMuxerStarted = true;
	}

}
