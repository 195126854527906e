/*
 * Runs a video encoder on its own looper thread. start() launches the thread and blocks until its
 * handler exists; later public calls post messages that EncoderHandler routes to the handle
 * methods on that thread. Starting a recording builds the audio input and encoder core, an EGL
 * window surface over the encoder's input surface, and a SurfaceTexture for a producer to draw
 * into. Each frameAvailable() then latches the newest image, draws it into the encoder surface
 * with a timestamp and swaps buffers. Stopping drops queued frames, tears everything down, reports
 * the result on the main thread and quits the looper.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint({ "NewApi" })
public class HCTextureMovieEncoder
  implements SurfaceTexture.OnFrameAvailableListener, Runnable
{
  // Message codes for EncoderHandler; a code that its switch does not list makes handleMessage
  // throw.
  private static final int MSG_FRAME_AVAILABLE = 3;
  private static final int MSG_QUIT = 20;
  private static final int MSG_SET_MIRRO = 6;
  private static final int MSG_SET_TEXTURE_ID = 4;
  private static final int MSG_START_RECORDING = 1;
  private static final int MSG_STOP_RECORDING = 2;
  private static final int QUEUE_FRAME = 5;
  private static final int QUEUE_NUM = 7;
  private static final String TAG = "TextureMovieEncoder";
  private Context context;
  private AudioInputByMediaCodec mAudioInput;
      private HCEglCore mEglCore;
  private HCFullFrameRect mFullScreen;
  // Written only by the encoder thread in run(), inside mReadyFence, and read by caller threads;
  // it is null before the looper starts and after it quits.
  private volatile EncoderHandler mHandler;
  private HCWindowSurface mInputWindowSurface;
  // True from the handler's creation until the looper exits; start() waits on it and
  // frameAvailable/setTextureId return early while it is false.
  private boolean mReady;
  private QHVCRecorderSDK.RecordResultCallBack mRecordResultCallback;
  private int mReadTextureId;
      private boolean mRunning;
  private String mSavePath;
  private int mTextureId;
  private Handler mUiThreadHandler;
  private HCVideoEncoderCore mVideoEncoder;
  private int mVideoWidth;
  private int mVideoHeight;

  private int mVideoBitrate;
  private int mVideoFps;
  private int mVideoiframeInterval;
  private QHVCRecorderSDK.SurfaceTextureListener surfaceTextureListener;
  private QHVCRecorderSDK.EncoderReleaseFinishCallBack mEncoderReleaseFinishCallBack;
  EncoderConfig m_config;


  // Lock and monitor for mReady, mRunning and the mHandler handoff; start() waits on it and run()
  // notifies it.
  private Object mReadyFence = new Object();
  private ExecutorService mEncodeExecutor = null;
  private boolean hasUpdateResolution = false;
  private boolean pauseEncoderFlag = false;
  
  private SurfaceTexture mReadSurfaceTexture = null;
  // Set by onFrameAvailable and cleared after updateTexImage, so each new producer image is
  // latched only once.
  private AtomicBoolean mFrameAvailable = new AtomicBoolean(false);
  
  // Stays false until the SurfaceTexture has delivered its first image; until then frameAvailable
  // sends nothing.
  private AtomicBoolean mFirstFrameAvailable = new AtomicBoolean(false);
  // Refilled by getTransformMatrix on each latched image and passed to drawFrame; between latches
  // the previous matrix is reused.
  float[] transform_matrix	= new float[16];
  private long pauseStartTime = 0L;
  // Total nanoseconds spent paused, subtracted from every later video timestamp so the output has
  // no gap.
  private long pauseToResumeCoastTime = 0L;
  private long lastPauseToResumeCoastTime = 0L;
  boolean m_b_mirro = false;

  @SuppressLint({ "NewApi" })
  private void handleCreateSurfaceTexture()
  {
    // Runs on the encoder thread after the window surface is made current, so the texture belongs
    // to that EGL context. The default buffer size matches the encoder size. setTextureId posts a
    // message, so mTextureId changes only after the current message finishes.
    mReadTextureId = mFullScreen.createTextureObject();
    mReadSurfaceTexture = new SurfaceTexture(mReadTextureId);
    mReadSurfaceTexture.setDefaultBufferSize(mVideoWidth, mVideoHeight);
    mReadSurfaceTexture.setOnFrameAvailableListener(this);
    if (surfaceTextureListener != null){
      surfaceTextureListener.onSurfaceTextureCreated(mReadSurfaceTexture);
    }
    setTextureId(mReadTextureId);
  }

  @SuppressLint({ "NewApi" })
  private void handleFrameAvailable(float[] transform, long timestamp)
  {
    // Frames arriving while the encoder is paused or hasUpdateResolution is set are dropped, not
    // queued.
    if (!hasUpdateResolution && !pauseEncoderFlag)
    {
      if (mReadSurfaceTexture != null)
      {
		  // With no new image, the last latched texture is drawn again under the new timestamp, so
		  // the encoder still receives a frame.
		  if (mFrameAvailable.get())
		  {
			  mReadSurfaceTexture.updateTexImage();
			  mReadSurfaceTexture.getTransformMatrix(transform_matrix);
			  mFrameAvailable.set(false);
		  }
          
          // Passing false drains only the output that is already ready before the next frame is
          // submitted.
          mVideoEncoder.drainEncoder(false);
          mFullScreen.drawFrame(mTextureId, transform_matrix, m_b_mirro);
          // The timestamp is in nanoseconds, from System.nanoTime minus paused time.
          mInputWindowSurface.setPresentationTime(timestamp);
          mInputWindowSurface.swapBuffers();
      } 
    }
  }

  private void handleReleaseSuccess()
  {
    if (mEncoderReleaseFinishCallBack != null)
    {
      PlayerLogger.i(TAG, "handleReleaseSuccess");
      mEncoderReleaseFinishCallBack.finishSuccess();
    }
  }

  private void handleSetMirro(int mirror)
  {
    // Only the value 1 turns mirroring on; any other value turns it off.
    m_b_mirro = false;
    if (mirror == 1)
      m_b_mirro = true;
  }

  private void handleSetTexture(int textureId)
  {
	  PlayerLogger.i(TAG, "handleSetTexture " + textureId);
	  mTextureId = textureId;
  }

  private void handleStartRecording(EncoderConfig config)
  {
	  prepareEncoder(config.mEglContext, config.mWidth, config.mHeight, config.mBitRate, config.mFps, config.mIframeInterval, config.savePath, config.orientation, config.bitrateMode);
  }

  private void handleStopRecording()
  {
    // The encoder is released before the saved file is checked, and the result decides which
    // callback fires.
    releaseEncoder();
    PlayerLogger.i(TAG, "handleStopRecording");
    if (mRecordResultCallback != null)
    {
      if (mUiThreadHandler == null)
        mUiThreadHandler = new Handler(Looper.getMainLooper());
      File file = new File(mSavePath);
      // A missing path, or one that is not a regular file, reports code -1. Both callbacks are
      // posted to the main looper and recheck the callback field, which may be cleared before they
      // run.
      if ((!file.exists()) || (!file.isFile()))
        mUiThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				if (mRecordResultCallback != null)
					mRecordResultCallback.onRecordFailed(-1);
			}});
      else
        mUiThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				if (mRecordResultCallback != null)
					mRecordResultCallback.onRecordSuccess();
			}});
    }
  }

  // Stores the settings, then builds the audio input and encoder core. On failure it posts
  // onRecordFailed(2) and returns before any EGL setup, so mReadSurfaceTexture stays null and
  // frameAvailable ignores calls.
  private void prepareEncoder(EGLContext eglContext, final int width, final int height, int bitrate, int fps, int iframeInterval, String savePath, int orientation, int bitrateMode)
  {
	  mVideoWidth = width;
	  mVideoHeight = height;
	  mVideoBitrate = bitrate;
	  mVideoFps = fps;
	  mVideoiframeInterval = iframeInterval;
	  mSavePath = savePath;
	  
    try
    {
	      mAudioInput = initAudio();
		  mVideoEncoder = new HCVideoEncoderCore(mVideoWidth, mVideoHeight, mVideoBitrate, mVideoFps, mVideoiframeInterval, mSavePath, mAudioInput, orientation, bitrateMode);
	      PlayerLogger.i(TAG, "*****create  HCVideoEncoderCore*****" +
	    		  "mVideoWidth：" +mVideoWidth+  "---mVideoHeight:"+mVideoHeight
	    		  +"---mVideoBitrate:"+mVideoBitrate+"---mVideoFps:"+mVideoFps
	    		  +"---mVideoiframeInterval:"+mVideoiframeInterval
	    		  +"---mSavePath:"+mSavePath + ",orientation" + orientation + ",bitrateMode:" + bitrateMode);
    }
    catch (Throwable t)
    {
      PlayerLogger.e(TAG, t.getMessage());
      if (mRecordResultCallback != null)
      {
        if (mUiThreadHandler == null)
          mUiThreadHandler = new Handler(Looper.getMainLooper());
        mUiThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				if (mRecordResultCallback != null)
					mRecordResultCallback.onRecordFailed(2);
			}});
      }
      return;
    }
   	 
    // flag 1: recordable EGL config
    mEglCore = new HCEglCore(eglContext, 1);
    // The encoder's input surface is wrapped as an EGL window surface and made current, so the GL
    // calls that follow render into the encoder.
    mInputWindowSurface = new HCWindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
    mInputWindowSurface.makeCurrent();
    mFullScreen = new HCFullFrameRect(new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));
    // Must follow makeCurrent, because creating the texture object needs a current GL context.
    handleCreateSurfaceTexture();
  }

  boolean canPrintFps = true;
  int frameNumber = 0;
  long startTime = 0; 
  // Averages over whole elapsed seconds, with integer division: 90 frames after 3.4 s gives 90 / 3
  // = 30. Nothing is logged during the first second.
  private void printAverageFps()
  {
	  if (canPrintFps == false){
		  return;
	  }
	  if (startTime == 0){
		  startTime = System.currentTimeMillis();
	  }
	  frameNumber++;
	  
	  long time_consuming = (System.currentTimeMillis() - startTime) / 1000;
	  if (time_consuming > 0){
		  PlayerLogger.d(TAG, "TextureMovieEncoder, averageFps : " + (int) (frameNumber / time_consuming));
	  }
  }

  @SuppressLint({ "NewApi" })
  private void releaseEncoder()
  {
      PlayerLogger.i(TAG, "*****releaseEncoder*****");
      // Teardown runs encoder, window surface, program and EGL core in turn; each field is nulled,
      // so a second call skips it.
      if (mVideoEncoder != null)
      {
		  mVideoEncoder.release();
		  mVideoEncoder = null;
      }
      if (mInputWindowSurface != null)
      {
          mInputWindowSurface.release();
          mInputWindowSurface = null;
      }
      if (mFullScreen != null)
      {
          mFullScreen.release(false);
          mFullScreen = null;
      }
      if (mEglCore != null)
      {
          mEglCore.release();
          mEglCore = null;
      }
      // The listener hears of the texture's destruction before the texture is released, and is
      // then cleared, so setSurfaceTextureListener is needed before the next recording.
      if (surfaceTextureListener != null){
    	  surfaceTextureListener.onSurfaceTextureDestroyed(mReadSurfaceTexture);
    	  surfaceTextureListener = null;
      }
	  if (mReadSurfaceTexture != null){
		  mReadSurfaceTexture.release();
		  mReadSurfaceTexture = null;
	  }
	  if (mEncodeExecutor != null){
		  mEncodeExecutor.shutdown();
		try {
			// Waits without a time limit for tasks already submitted to finish.
			mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		  mEncodeExecutor = null;
	  }
  }

  @SuppressLint({ "NewApi" })
  public void frameAvailable()
  {
    // The readiness check and the handler are read under the lock, so a thread ending meanwhile
    // cannot leave a null handler here.
    Handler handler;
    synchronized (mReadyFence)
    {
      if (!mReady)
          return;
      handler = mHandler;
    }

    	// Also filters out calls made before startRecording has built the texture, or after a
    	// failed start.
    	if (mReadSurfaceTexture == null){
    		return;
    	}
    	
    	if (!mFirstFrameAvailable.get()){
    		return;
    	}
    	
    // Example: after a 2 s pause, 2,000,000,000 ns is subtracted so the clock continues from where
    // the pause began.
    long timeStamp = System.nanoTime();
	if (pauseToResumeCoastTime != 0){
		timeStamp -= pauseToResumeCoastTime;
		PlayerLogger.d(TAG, "TimeStamp------video-----" + "pauseToResumeCoastTime:"+pauseToResumeCoastTime + "---timestamp:" + timeStamp);
	}
	
	// the 64-bit timestamp is split into two int message args
	handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int)(timeStamp >> 32), (int)timeStamp, transform_matrix));
  }

  // Replaces any earlier audio input, which writeAudioData and the pause calls then stop using.
  public AudioInputByMediaCodec initAudio()
  {
	mAudioInput = new AudioInputByMediaCodec();
	return mAudioInput;
  }

  public boolean isRecording()
  {
    synchronized (mReadyFence)
    {
      return mRunning;
    }
  }

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Called by SurfaceTexture when the producer queues an image; it only sets flags, and the
		// encoder thread latches the image later.
		mFirstFrameAvailable.set(true);
		
		if (surfaceTextureListener != null){
  	  		surfaceTextureListener.onFrameAvailable();
		}
		mFrameAvailable.set(true);
	}

  public void pauseEncoder()
  {
	  // Only stops frames being drawn; timestamps keep advancing, unlike pauseRecord/resumeRecrod.
	  pauseEncoderFlag = true;
  }

  public void pauseRecord()
  {
      pauseStartTime = System.nanoTime();
      if(mAudioInput != null){
    	  mAudioInput.pauseRecord();
      }
  }

  public void resumeEncoder()
  {
	  pauseEncoderFlag = false;
  }

  public void resumeRecrod()
  {
	    if (pauseStartTime != 0){
	    	  long currentTime = System.nanoTime();
	    	  long diffTime = currentTime - pauseStartTime;
	    	  // Pauses add up: a 1 s pause gives 1e9 ns, and a later 2 s pause gives 3e9 ns.
	    	  // Nothing happens if pauseRecord was never called.
	    	  pauseToResumeCoastTime = diffTime + lastPauseToResumeCoastTime;
	    	  lastPauseToResumeCoastTime = pauseToResumeCoastTime;
		      if(mAudioInput != null){
		    	  mAudioInput.resumeRecrod();
		      } 
	    }
  }

  @Override
  public void run()
  {
    // The looper must be prepared before the handler is created, because the handler binds to this
    // thread's looper.
    Looper.prepare();
    
    synchronized (mReadyFence){
        mHandler = new EncoderHandler(this);
        mReady = true;
        // Wakes start(), which is blocked on mReadyFence until mReady is true.
        mReadyFence.notify();
    }

    Looper.loop();
    PlayerLogger.d(TAG, "Encoder thread exiting");
    // Runs after MSG_QUIT stops the loop; resetting mRunning lets start() launch a fresh thread
    // later.
    synchronized (mReadyFence)
    {
		mRunning = false;
		mReady = false;
		mHandler = null;
    }
  }

  public void setRecordResultCallBack(QHVCRecorderSDK.RecordResultCallBack recordResultCallback)
  {
    mRecordResultCallback = recordResultCallback;
  }

  public void setSurfaceTextureListener(QHVCRecorderSDK.SurfaceTextureListener surfaceTextureListener){
	  this.surfaceTextureListener = surfaceTextureListener;
  }

  public void setTextureId(int textureId)
  {
    synchronized (mReadyFence)
    {
      if (!mReady)
          return;
    }
    // The handler is read after the lock is released; if the thread has exited in between,
    // mHandler can be null here.
    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXTURE_ID, textureId, 0, null));
  }

  public void setreleaseSuccessListener(QHVCRecorderSDK.EncoderReleaseFinishCallBack releaseFinishCallBack)
  {
    mEncoderReleaseFinishCallBack = releaseFinishCallBack;
  }

  // Blocks the caller until the encoder thread's handler exists. Interruptions are swallowed and
  // the wait goes on; a second call while running returns at once.
  public void start(Context context)
  {
	  this.context = context;
	  synchronized (mReadyFence)
	  {
	    if (mRunning)
	    {
	        PlayerLogger.i(TAG, "Encoder thread already running");
	        return;
	    }
    	mRunning = true;
    	new Thread(this, "TextureMovieEncoder").start();
	    while (!mReady)
	    {
	        try
	        {
		        mReadyFence.wait();
	        }
	        catch (InterruptedException e)
	        {
	        }
	    }
	  }
  }

  public void startRecording(EncoderConfig config){
	  PlayerLogger.i(TAG, "Encoder: startRecording()");
	  m_config = config;
	  // A call before start(), or after the thread has quit, is only logged and no recording
	  // begins.
	  if (mHandler != null)
	  {
	  	mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
	  }else{
	  	PlayerLogger.e(TAG, "TextureMovieEncoder, startRecording failed, mHandler is null...");
	  }
  }

  public void stopRecording()
  {
	  if (mHandler == null){
		  return;
	  }
	  PlayerLogger.i(TAG, "send handler to stop recording");
	  // Queued frame messages are discarded so that stop runs next; a pending start still runs
	  // first. Quit is queued after stop, so the release callback comes only after the encoder is
	  // torn down.
	  mHandler.removeMessages(MSG_FRAME_AVAILABLE);
	  mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
	  mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
  }

  public void writeAudioData(ByteBuffer buffer, int size, long timestamp, int sampleRate, int channels, int bitsPerSample)
  {
    if (mAudioInput != null)
    {
      PlayerLogger.i(TAG,"*****writeAudioData*****size："+size);
      // Note the argument order: channels and bits per sample come before the sample rate.
      mAudioInput.muxerWriteData(buffer, size, timestamp, channels, bitsPerSample, sampleRate);
    }
  }
  
  // Immutable apart from the size fields and bitrateMode; width and height are forced even, and
  // the 8-argument constructor passes bitrateMode -1.
  static public class EncoderConfig
  {
	final String savePath;
    int mWidth;
    int mHeight;
    final int mBitRate;
    final int mFps;
    final int mIframeInterval;
    final EGLContext mEglContext;
    final int orientation;
    int bitrateMode = -1;
  
    public EncoderConfig(String saveVideoPath, int width, int height, int bitRate, int fps, int iframeInterval, EGLContext eglContext, int orientation) {
    	this(saveVideoPath, width, height, bitRate, fps, iframeInterval, eglContext, orientation, -1);
    }
    
    public EncoderConfig(String saveVideoPath, int width, int height, int bitRate, int fps, int iframeInterval, EGLContext eglContext, int orientation, int bitrateMode)
    {
    	this.savePath = saveVideoPath;
    	mWidth = alignPixels(width);
    	mHeight = alignPixels(height);
    	mBitRate = bitRate;
    	mFps = fps;
    	mIframeInterval = iframeInterval;
    	mEglContext = eglContext;
    	this.orientation = orientation;
    	this.bitrateMode = bitrateMode;
    }
      
	// rounds odd sizes up to the next even number
	public static synchronized int alignPixels(int number) {
		// Example: 721 becomes 722, while 720 is left unchanged.
		if (number % 2 == 0){
			return number;
		} else {
			return number + 1;
		}
	}
      
      @Override
      public String toString()
      {
          return "EncoderConfig [mWidth=" + mWidth + ", mHeight=" + mHeight + ", mBitRate=" + mBitRate + ", mFps=" + mFps + ", mIframeInterval=" + mIframeInterval;
      }
  }

  static class EncoderHandler extends Handler
  {
    /**
     * Weak, so a queued message does not keep the encoder alive; if it has been collected, the
     * message is logged and dropped.
     */
    private WeakReference<HCTextureMovieEncoder> mWeakEncoder;

    public EncoderHandler(HCTextureMovieEncoder encoder)
    {
	  mWeakEncoder = new WeakReference<HCTextureMovieEncoder>(encoder);
    }

    @Override
    public void handleMessage(Message message)
    {
    	int what = message.what;
      	Object obj = message.obj;
      
      	HCTextureMovieEncoder encoder = mWeakEncoder.get();
      	if (encoder == null){
	  		PlayerLogger.d(TAG, "EncoderHandler.handleMessage: encoder is null");
      	}else{
			switch (what){
			case MSG_SET_MIRRO:
				encoder.handleSetMirro(message.arg1);
				break;
			case MSG_SET_TEXTURE_ID:
				encoder.handleSetTexture(message.arg1);
				break;
			case MSG_FRAME_AVAILABLE:
				// Rebuilds the split timestamp; masking the low half stops its sign bit from
				// spreading into the high 32 bits.
				long timestamp = (((long) message.arg1) << 32) | (((long) message.arg2) & 0xffffffffL);
				encoder.handleFrameAvailable((float[]) obj, timestamp);
				break;
			case MSG_START_RECORDING:
				encoder.handleStartRecording((EncoderConfig) obj);
				break;
			case MSG_STOP_RECORDING:
				encoder.handleStopRecording();
				break;
			case MSG_QUIT:
				// The release callback fires before the loop quits; run() then clears the ready
				// state.
				encoder.handleReleaseSuccess();
				Looper.myLooper().quit();
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + what);
				}
      	}
    }
  }
}
