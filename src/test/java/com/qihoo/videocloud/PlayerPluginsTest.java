/*
 * Tests player plug-in selection and QHVCTextureView's surface hand-off. The first test stores a
 * cloud config before SDK init, so the FFmpeg plug-in type comes from that config. Because the
 * player plug-in is not valid here, the builder falls back to MediaPlayerWrapper. The second test
 * records which surface methods the view calls on a proxy player, and when.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.videocloud.view.QHVCTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerPluginsTest {

    @Test
    public void cloudConfigPicksThePlayerTypeAndAnInvalidPluginFallsBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The config is stored as URL-safe Base64 JSON under key.config2 in sp.livecloud.database,
        // and it is written before init so that init picks it up.
        context.getSharedPreferences("sp.livecloud.database", Context.MODE_PRIVATE).edit().putString("key.config2",
                URLSafeBase64.encodeToString("{\"player\":{\"plugin_type\":4}}")).commit();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(context).setAppId("free_video").setAppVersion("7.1.0").build());

        QHVCPlayerPlugin plugin = QHVCPlayerPlugin.getInstance();
        // The cloud value selects TYPE_DEC_FULL_REC.
        assertEquals(QHVCFFmpegPlugin.TYPE_DEC_FULL_REC, QHVCFFmpegPlugin.getInstance().getFFmpegPluginType());
        assertFalse(plugin.isPluginValid());
        assertNull("the ffmpeg plug-in is not valid", plugin.getPlayerPluginType());
        plugin.setPlayerPluginType(QHVCFFmpegPlugin.TYPE_DEC_LITE);
        // A local setPlayerPluginType call does not override the type chosen by the cloud config.
        assertEquals("the cloud choice wins", QHVCFFmpegPlugin.TYPE_DEC_FULL_REC, QHVCFFmpegPlugin.getInstance().getFFmpegPluginType());
        assertTrue(QHVCPlayerBuilder.getInstance().getPlayer(context) instanceof MediaPlayerWrapper);

        QHVCPlayerPluginBak bak = QHVCPlayerPluginBak.getInstance();
        assertEquals(QHVCPlayerPluginBak.TYPE_DECODER, bak.getTag());
        assertFalse(bak.isPluginValid());
        // Removing an unknown type returns 10 rather than throwing.
        assertEquals(10, bak.removePlugin("no_such_type"));

        // Neither 265 decoder plug-in is reported as supported in this environment.
        assertFalse(QHVCQyCodec.supportQy265dec(context));
        assertFalse(QHVCLentCodec.supportLent265dec(context));
    }

    @Test
    public void textureViewHandsLateTexturesToItsPlayer() {
        final List<String> calls = new ArrayList<>();
        // A dynamic-proxy player that logs only setSurface-prefixed calls, appending " null" when
        // the second argument is null. It answers 0 to methods returning int and null to all
        // others.
        IQHVCPlayerAdvanced player = (IQHVCPlayerAdvanced) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IQHVCPlayerAdvanced.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().startsWith("setSurface")) {
                            calls.add(method.getName() + (args[1] == null ? " null" : ""));
                        }
                        return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        QHVCTextureView view = new QHVCTextureView(RuntimeEnvironment.getApplication());
        SurfaceTexture texture = new SurfaceTexture(1);
        // onPlay and setPlayer both come before the texture exists, so the view must keep the
        // player and hand it the texture once one becomes available.
        view.onPlay();
        view.setPlayer(player);
        view.onSurfaceTextureAvailable(texture, 640, 360);
        view.onSurfaceTextureSizeChanged(texture, 320, 180);
        view.onSurfaceTextureDestroyed(texture);
        // Each new or resized texture produces setSurface then setSurfaceViewport, and destruction
        // passes null, which makes five calls in all.
        assertEquals("[setSurface, setSurfaceViewport, setSurface, setSurfaceViewport, setSurface null]", calls.toString());

        view.stopRender();
        view.onStop();
        // After stopRender and onStop a new texture is not passed on, so the count stays at 5.
        view.onSurfaceTextureAvailable(texture, 640, 360);
        assertEquals(5, calls.size());
    }
}
