/*
 * Drives HCTextureMovieEncoder through Robolectric's MediaCodec shadow and checks what it reports
 * through RecordResultCallBack. The encoder queues work on its own handler, mHandler. The tests
 * feed it frames and PCM from the test thread, poll with short sleeps while idling the main looper
 * so that posts to it run, and reach the encoder's private audio input by reflection. A last test
 * covers QHVCGLShader's release rule.
 */
package com.qihoo.livecloud.recorder.hc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.livecloud.view.elgcore.QHVCGLShader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Reads a private field declared on the object's own class; a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The list the encoder's record results are added to, with the events a test adds. */
    private static List<String> results(HCTextureMovieEncoder encoder) {
        // Synchronized because the callbacks may run on a different thread from the test that
        // reads the list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        encoder.setRecordResultCallBack(new QHVCRecorderSDK.RecordResultCallBack() {
            @Override
            public void onRecordSuccess() {
                events.add("success");
            }

            @Override
            public void onRecordFailed(int errorCode) {
                events.add("failed " + errorCode);
            }
        });
        return events;
    }

    /**
     * The device's encoders are the test's: they copy input to output. Frames drawn by the GPU
     * into the video encoder's surface cannot happen here, so the muxer gets its tracks but the
     * video encoder no samples, and audio (which waits for the first video sample) is not written.
     */
    @Test
    public void recorderTakesPcmAndFramesAndWritesItsFileOnStop() throws Exception {
        // A pass-through codec: whatever the encoder queues as input comes back unchanged as
        // output. That is enough to move buffers through the pipeline without real compression.
        ShadowMediaCodec.CodecConfig.Codec copy = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        };
        // Registers the AAC and AVC encoders that the recorder requests by MIME type, each with
        // the shadow's input and output buffer sizes.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384, copy));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, copy));
        Context context = RuntimeEnvironment.getApplication();
        final HCTextureMovieEncoder encoder = new HCTextureMovieEncoder();
        final List<String> events = results(encoder);
        // A one-slot array lets the anonymous listener pass the created texture back to the test
        // thread.
        final SurfaceTexture[] texture = new SurfaceTexture[1];
        // The recorder's owner hands each new frame on to the encoder.
        encoder.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                texture[0] = surfaceTexture;
            }

            @Override
            public void onFrameAvailable() {
                encoder.frameAvailable();
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                events.add("texture destroyed");
            }
        });
        encoder.start(context);
        assertTrue(encoder.isRecording());
        File out = new File(context.getFilesDir(), "record.mp4");
        encoder.startRecording(new HCTextureMovieEncoder.EncoderConfig(out.getAbsolutePath(), 320, 240, 500000, 25, 1, null, 0));
        // The texture appears only after the encoder's thread has handled startRecording, so this
        // polls up to 100 × 20 ms = 2 s for onSurfaceTextureCreated.
        for (int i = 0; i < 100 && texture[0] == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(texture[0]);

        ByteBuffer pcm = ByteBuffer.allocateDirect(2048);
        MediaFormat audioFormat = null;
        for (int i = 0; i < 10; i++) {
            encoder.onFrameAvailable(texture[0]);
            // The same zeroed 2048-byte buffer is sent each round. At 2 channels and 16 bits, 2048
            // bytes hold 512 sample frames, about 11.6 ms at 44100 Hz.
            encoder.writeAudioData(pcm, 2048, i * 23000L, 44100, 2, 16);
            Thread.sleep(30);
            // The AAC encoder exists only after the encoder's thread has taken in PCM. Its output
            // format is therefore read through reflection once both mAudioInput and its
            // mAudioEncoder are non-null.
            Object audio = field(encoder, "mAudioInput");
            if (audioFormat == null && audio != null && field(audio, "mAudioEncoder") != null) {
                audioFormat = ((MediaCodec) field(audio, "mAudioEncoder")).getOutputFormat();
            }
        }
        assertNotNull("the PCM started the AAC encoder", audioFormat);
        // The encoder's format repeats the 44100 rate and the 2 channels passed to writeAudioData.
        assertEquals(44100, audioFormat.getInteger("sample-rate"));
        assertEquals(2, audioFormat.getInteger("channel-count"));

        encoder.stopRecording();
        // Waits up to 100 × 50 ms = 5 s, idling the main looper each time so that results posted
        // there are delivered. The loop stops on success or on any failure text.
        for (int i = 0; i < 100 && !events.contains("success") && !events.toString().contains("failed"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result is expected, and it comes after the texture is destroyed.
        assertEquals("[texture destroyed, success]", events.toString());
        assertTrue(out.isFile());
    }

    @Test
    public void stopRightAfterStartStillStartsAndThenReportsTheEmptyFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HCTextureMovieEncoder encoder = new HCTextureMovieEncoder();
        List<String> events = results(encoder);
        encoder.start(context);
        // A posted task that blocks on the latch keeps mHandler's thread busy, so startRecording
        // and stopRecording are both queued behind it before either one runs.
        final CountDownLatch busy = new CountDownLatch(1);
        ((Handler) field(encoder, "mHandler")).post(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        encoder.startRecording(new HCTextureMovieEncoder.EncoderConfig(
                new File(context.getFilesDir(), "quick.mp4").getAbsolutePath(), 320, 240, 500000, 25, 1, null, 0));
        encoder.stopRecording();
        // Releasing the latch lets the queued start and stop run in order: the start is still
        // carried out, and the stop then finds no samples written.
        busy.countDown();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With an empty file the callback reports failure with -1, not success.
        assertEquals("[failed -1]", events.toString());
    }

    /** Robolectric's GL answers every call; a real GPU compiles and links the program. */
    @Test
    public void glShaderBuildsItsProgramAndRefusesUseAfterRelease() {
        QHVCGLShader shader = new QHVCGLShader("attribute vec4 a; void main(){gl_Position=a;}", "void main(){}");
        shader.useProgram();
        assertEquals(0, shader.getAttribLocation("a"));
        // After release, useProgram throws a RuntimeException with the fixed message checked
        // below.
        shader.release();
        try {
            shader.useProgram();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("The program has been released", expected.getMessage());
        }
    }
}
