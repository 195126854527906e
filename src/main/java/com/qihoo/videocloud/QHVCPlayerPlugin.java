/*
 * Describes the player plugin to the live-cloud plugin framework, with the ffmpeg and tools
 * plugins as its dependencies, and turns the cloud-control player setting into an ffmpeg plugin
 * variant. The cloud setting is read once while the singleton is built and again after the next
 * cloud-control config update, through a callback that removes itself after running. Each read
 * also stores the raw setting in mCloudPlayerPluginType. That value then decides whether
 * getPlayerPluginType reports a type and whether setPlayerPluginType may change the variant.
 */
package com.qihoo.videocloud;

import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;

import java.util.ArrayList;
import java.util.List;

public class QHVCPlayerPlugin extends ILiveCloudPluginEx {
    private static final int PLAYER_TYPE_CLOUD_CLOSE = 0;        //关闭云控
    private static final int PLAYER_TYPE_SYSTEM = 1;                //使用系统播放器播放
    private static final int PLAYER_TYPE_DEC_LITE = 2;            //ffmpeg lite解码
    private static final int PLAYER_TYPE_DEC_LITE_REC = 3;        //ffmpeg lite软解加软件重编
    private static final int PLAYER_TYPE_DEC_FULL = 4;            //ffmpeg full全功能
    private static final int PLAYER_TYPE_DEC_FULL_REC = 5;        //ffmpeg full软解重编


    private static QHVCPlayerPlugin sPlayerPluginInstance;
    /**
     * Starts as the lite type and is replaced by whatever plugin_type the cloud config carries,
     * including values with no ffmpeg mapping; it stays unchanged when the config does not parse.
     */
    private int mCloudPlayerPluginType = PLAYER_TYPE_DEC_LITE;

    protected QHVCPlayerPlugin() {
        super("player", QHVCPlayer.getVersion(), "2.2.0.0", 4459601L);
        // This runs after the field initializers, so reading the cloud config here overwrites the
        // default type before the callback below is registered.
        super.setDependenciesPluginList(getDependenciesPlugins());

        // Fires once, because the callback removes itself before it applies the updated type.
        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                // 云控配置更新后，按云控结果更新ffmpeg插件类型
                CloudControlManager.getInstance().removeCallback(this);
                String configType = getFFmpegTypeFromCloudControl();
                if (!TextUtils.isEmpty(configType)) {
                    QHVCFFmpegPlugin.getInstance().updateFFmpegPlugin(configType);
                }
            }
        });

    }

    /**
     * Gives the ffmpeg plugin the cloud-selected variant, if there is one, then lists the ffmpeg
     * plugin first and the tools plugin second as dependencies.
     */
    private List<ILiveCloudPlugin> getDependenciesPlugins() {
        QHVCFFmpegPlugin ffmpegPlugin = QHVCFFmpegPlugin.getInstance();
        String configType = getFFmpegTypeFromCloudControl();
        if (!TextUtils.isEmpty(configType)) {
            ffmpegPlugin.setCloudFFmpegPluginType(configType);
        }
        List<ILiveCloudPlugin> dependentLiveCloudPlugin = new ArrayList<>();
        dependentLiveCloudPlugin.add(QHVCFFmpegPlugin.getInstance());
        dependentLiveCloudPlugin.add(QHVCToolsPlugin.getInstance());
        return dependentLiveCloudPlugin;
    }

    /**
     * Maps plugin_type to a variant name: 2 gives ffmpeg_dec_lite, 3 gives ffmpeg_dec_lite_rec,
     * and 4 and 5 both give ffmpeg_dec_full_rec. Values 0, 1 and any other value give null, as
     * does a config that fails to parse.
     */
    private String getFFmpegTypeFromCloudControl() {
        String cloudType = null;
        String configJson = CloudControlManager.getInstance().getConfigJson();
        PlayerSettings playerSettings = PlayerSettings.fromJsonStr(configJson);
        if (playerSettings != null) {
            mCloudPlayerPluginType = playerSettings.getPlugin_type();
            switch (playerSettings.getPlugin_type()) {
                case PLAYER_TYPE_DEC_LITE:
                    cloudType = "ffmpeg_dec_lite";
                    break;
                case PLAYER_TYPE_DEC_LITE_REC:
                    cloudType = "ffmpeg_dec_lite_rec";
                    break;
                case PLAYER_TYPE_DEC_FULL:
                case PLAYER_TYPE_DEC_FULL_REC:
                    cloudType = "ffmpeg_dec_full_rec";
                    break;
                default:
                    break;
            }
        }
        return cloudType;
    }

    public static synchronized QHVCPlayerPlugin getInstance() {
        if (sPlayerPluginInstance == null) {
            sPlayerPluginInstance = new QHVCPlayerPlugin();
        }
        return sPlayerPluginInstance;
    }

    public String getPlayerPluginType() {
        // The system-player setting (1) yields null, which makes QHVCPlayerBuilder fall back to
        // MediaPlayerWrapper.
        if (mCloudPlayerPluginType == PLAYER_TYPE_SYSTEM) {
            return null;
        }
        QHVCFFmpegPlugin ffmpegPlugin = QHVCFFmpegPlugin.getInstance();
        if (ffmpegPlugin != null  && ffmpegPlugin.isPluginValid()) {
            return ffmpegPlugin.getFFmpegPluginType();
        }
        return null;
    }

    /**
     * A caller's variant is applied only when it is non-empty and cloud control is off (type 0);
     * for example, with type 2 from the cloud config the call is ignored.
     */
    public void setPlayerPluginType(String pluginType) {
        if (TextUtils.isEmpty(pluginType)) return;
        if (mCloudPlayerPluginType != PLAYER_TYPE_CLOUD_CLOSE) return;
        QHVCFFmpegPlugin ffmpegPlugin = QHVCFFmpegPlugin.getInstance();
        if (ffmpegPlugin != null) {
            ffmpegPlugin.setCloudFFmpegPluginType(pluginType);
        }
    }

    @Override
    public void setDefaultPluginInstalled(boolean loadDefault) {
        // Turning off the default install cancels local loading of the ffmpeg, transcore, viewer
        // and jplayer libraries before the base class records the flag.
        if (!loadDefault) {
            final LocalSoLoadManager localSoLoadManager = LocalSoLoadManager.getInstance();
            localSoLoadManager.cancelLoadSo("ffmpeg", "transcore", "viewer", "jplayer");
        }
        super.setDefaultPluginInstalled(loadDefault);
    }
}
