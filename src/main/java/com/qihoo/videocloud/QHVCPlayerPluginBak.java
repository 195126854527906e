/*
 * Wraps four downloadable player plugin variants in one ILiveCloudPluginEx singleton. Each plugin
 * operation is forwarded to the active variant, or answered with built-in defaults when the system
 * player type is selected. getPlayerPlugin picks the active variant, and a variant that has
 * already loaded wins over the selected type. The selected type comes from the cloud control
 * config at construction, and otherwise from setPlayerPluginType. Status queries fall back to any
 * other variant, and loadPlugin tries every installed variant when the preferred one fails,
 * recording which one succeeded.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Map;

public class QHVCPlayerPluginBak extends ILiveCloudPluginEx {

	public static final String TYPE_NORMAL = "player";
	public static final String TYPE_RECORD = "player_record";
	public static final String TYPE_DECODER = "player_decoder";
	public static final String TYPE_DECODER_RECORD = "player_decoder_record";
	/**
	 * TYPE_SYSTEM has no entry in mPlayerPluginTypes and means no plugin is used at all.
	 */
	public static final String TYPE_SYSTEM = "player_system";

    private static QHVCPlayerPluginBak sInstance;

    /**
     * Selected type, changed only through setPlayerPluginTypeInternal, which accepts TYPE_SYSTEM
     * or a key of mPlayerPluginTypes, so it always holds one of the five TYPE_ values.
     */
    private String mPlayerPluginType = TYPE_NORMAL;
    /**
     * Variant objects keyed by tag, filled once in the constructor and not modified afterwards.
     */
    private Map<String, ILiveCloudPluginEx> mPlayerPluginTypes;
	/**
	 * Tag of the variant whose loadPlugin returned 0. It stays null until a load succeeds, and
	 * from then on it takes priority over mPlayerPluginType in getPlayerPlugin and
	 * getPlayerPluginType.
	 */
	private String mLoadedPlayerPluginType = null;

	/**
	 * Type read from the cloud config when the singleton was built; when non-empty, it makes
	 * setPlayerPluginType a no-op for the life of the instance.
	 */
	private String mCloudPlayerPluginType = null;

    protected QHVCPlayerPluginBak() {
        super(TYPE_NORMAL, QHVCPlayer.getVersion(), "2.0.9.0", 4459601L);
        String plugin_version = QHVCPlayer.getVersion();
        mPlayerPluginTypes = new HashMap<String, ILiveCloudPluginEx>() ;
        mPlayerPluginTypes.put(TYPE_NORMAL, new ILiveCloudPluginEx(TYPE_NORMAL, plugin_version, "2.0.9.0", 4459601L));
        mPlayerPluginTypes.put(TYPE_RECORD, new ILiveCloudPluginEx(TYPE_RECORD, plugin_version, "2.0.9.0", 5172835L));
        mPlayerPluginTypes.put(TYPE_DECODER, new ILiveCloudPluginEx(TYPE_DECODER, plugin_version, "2.0.9.0", 7832969L));
        mPlayerPluginTypes.put(TYPE_DECODER_RECORD, new ILiveCloudPluginEx(TYPE_DECODER_RECORD, plugin_version, "2.0.9.0", 8496721L));
		// Applying the cloud type inside the constructor, before any caller can reach
		// setPlayerPluginType, lets the cloud setting override app requests.
		mCloudPlayerPluginType = getCloudControlType();
		PlayerLogger.i("LiveCloudPlayer", "setCloudPlayerPluginType=" + mCloudPlayerPluginType);
		if(!TextUtils.isEmpty(mCloudPlayerPluginType)) {
			setPlayerPluginTypeInternal(mCloudPlayerPluginType);
		}
		// One-shot listener that removes itself on the first config update and only pre-installs
		// the newly configured variant. It does not change mPlayerPluginType.
		CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
			@Override
			public void updateConfigFinish() {
				CloudControlManager.getInstance().removeCallback(this);
				String type = getCloudControlType();
				// Skips empty and system types, which have no plugin to install, and skips the
				// type already selected.
				if(!TextUtils.isEmpty(type)
						&& type.compareTo(QHVCPlayerPluginBak.TYPE_SYSTEM) != 0
						&& type.compareTo(mPlayerPluginType) != 0) {
					ILiveCloudPlugin plugin = mPlayerPluginTypes.get(type);
					if(plugin != null && !plugin.isPluginInstalled()) {
						PlayerLogger.i("LiveCloudPlayer", "cloud control checkInstallPlugin plugin=" + plugin.getTag());
						plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
					}
				}
			}
		});
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls build one instance and register
     * the cloud callback once.
     */
    public synchronized static QHVCPlayerPluginBak getInstance() {
        if(sInstance == null) {
            sInstance = new QHVCPlayerPluginBak();
        }
        return sInstance;
    }

    /**
     * Ignored for empty input and whenever the cloud config supplied a type; unknown types are
     * then dropped by setPlayerPluginTypeInternal.
     */
    public void setPlayerPluginType(String type) {
		if(TextUtils.isEmpty(type)) {
			return;
		}
		//when set PlayerPluginType from CloudControlConfig, use the CloudPlayerPluginType
		if(!TextUtils.isEmpty(mCloudPlayerPluginType)) {
			return;
		}
		setPlayerPluginTypeInternal(type);
    }

	private void setPlayerPluginTypeInternal(String type) {
		if (TextUtils.isEmpty(type))
			return;

		PlayerLogger.i("LiveCloudPlayer", "setPlayerPluginType=" + type);
		if(type.compareTo(QHVCPlayerPluginBak.TYPE_SYSTEM) == 0) {
			mPlayerPluginType = type;
		} else if (mPlayerPluginTypes.containsKey(type)) {
			mPlayerPluginType = type;
		}
	}

	/**
	 * Reports the type actually in use: system if it is selected, otherwise the loaded variant,
	 * otherwise the selected one. For example, if player_decoder is selected, fails to load, and
	 * player_record loads instead, this returns player_record.
	 */
	public String getPlayerPluginType() {
		if (mPlayerPluginType.compareTo(QHVCPlayerPluginBak.TYPE_SYSTEM) == 0) {
			return mPlayerPluginType;
		}
		if (!TextUtils.isEmpty(mLoadedPlayerPluginType)) {
			return mLoadedPlayerPluginType;
		}
		return mPlayerPluginType;
	}

    /**
     * Resolves the variant that every delegating method forwards to. Null means the system player,
     * and callers treat null as having nothing to do.
     */
    private ILiveCloudPluginEx getPlayerPlugin() {
		if (mPlayerPluginType.compareTo(QHVCPlayerPluginBak.TYPE_SYSTEM) == 0) {
			return null;
		}
		if (!TextUtils.isEmpty(mLoadedPlayerPluginType)
				&& mPlayerPluginTypes.containsKey(mLoadedPlayerPluginType)) {
			return mPlayerPluginTypes.get(mLoadedPlayerPluginType);
		}
		if (mPlayerPluginTypes.containsKey(mPlayerPluginType)) {
			return mPlayerPluginTypes.get(mPlayerPluginType);
		}
        return null;
    }

	private String getCloudControlType() {
		// Maps the config's plugin_type code: 1 gives TYPE_SYSTEM, and 2 to 5 give normal, record,
		// decoder and decoder_record in that order. Any other code, or a config that does not
		// parse, gives null.
		PlayerSettings player_settings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
		if(player_settings != null) {
			switch (player_settings.getPlugin_type()) {
				case 1:
					return QHVCPlayerPluginBak.TYPE_SYSTEM;
				case 2:
					return QHVCPlayerPluginBak.TYPE_NORMAL;
				case 3:
					return QHVCPlayerPluginBak.TYPE_RECORD;
				case 4:
					return QHVCPlayerPluginBak.TYPE_DECODER;
				case 5:
					return QHVCPlayerPluginBak.TYPE_DECODER_RECORD;
				default:
					break;
			}
		}
		return null;
	}

	
	@Override
	public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginCallback listener) {
		return checkInstallPlugin(context, listener);
	}
	
	@Override
	public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener pluginDownloadListener, ILiveCloudPlugin.PluginCallback listener) {
		return checkInstallPlugin(context, pluginDownloadListener, listener);
	}
	
	@Override
	public void backgroundInstallOrUpdatePlugin() {
		if(getPlayerPlugin() != null) {
			getPlayerPlugin().backgroundInstallOrUpdatePlugin();
		}
	}
	
	@Override
	public int checkInstallPlugin(Context context, final ILiveCloudPlugin.PluginCallback listener) {
		return checkInstallPlugin(context, null, listener);
	}
	
	@Override
	public int checkInstallPlugin(Context context, final ILiveCloudPlugin.PluginDownloadListener pluginDownloadListener, final ILiveCloudPlugin.PluginCallback listener) {
		// With no plugin, the callback still fires with downloadSuccess false and result 0, so a
		// caller waiting on it gets a completion.
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().checkInstallPlugin(context, pluginDownloadListener, listener);
		} else {
			if (listener != null)
				listener.onComplete(context, false, 0);
			return 0;
		}
	}
	
	@Override
	public boolean isPluginValid() {
		// The active variant decides; if it is not valid, any other variant being valid is enough
		// to report true. With no active variant, the system player counts as valid.
		if(getPlayerPlugin() != null) {
			if(!getPlayerPlugin().isPluginValid()) {
				for (ILiveCloudPluginEx plugin : mPlayerPluginTypes.values()) {
					if(plugin.isPluginValid())
						return true;
				}
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean isPluginLoaded() {
		// Same fallback rule as isPluginValid, applied to the loaded state.
		if(getPlayerPlugin() != null) {
			if(!getPlayerPlugin().isPluginLoaded()) {
				for (ILiveCloudPluginEx plugin : mPlayerPluginTypes.values()) {
					if(plugin.isPluginLoaded())
						return true;
				}
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int loadPlugin() {
		if(getPlayerPlugin() != null) {
			int ret = getPlayerPlugin().loadPlugin();
			if(ret == 0) {
				// Recording the tag makes getPlayerPlugin keep returning this variant on later
				// calls.
				mLoadedPlayerPluginType = getPlayerPlugin().getTag();
				return ret;
			}
			// Queues an install of the selected type, which can differ from the variant that just
			// failed when an earlier load had set mLoadedPlayerPluginType.
			ILiveCloudPlugin plugin = mPlayerPluginTypes.get(mPlayerPluginType);
			if(plugin != null) {
				PlayerLogger.i("LiveCloudPlayer", "auto checkInstallPlugin plugin=" + plugin.getTag());
				plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
			}
			// Falls back to installed variants in HashMap iteration order, which is unspecified.
			// The first one that loads becomes the loaded type; if none loads, the original
			// failure code is returned.
			for (ILiveCloudPluginEx plugin2 : mPlayerPluginTypes.values()) {
				if(plugin2.isPluginInstalled()) {
					int ret2 = plugin2.loadPlugin();
					if(ret2 == 0) {
						mLoadedPlayerPluginType = plugin2.getTag();
						return ret2;
					}
				}
			}
			return ret;
		} else {
			// The system player needs no load, so success is reported.
			return 0;
		}
	}
	
	@Override
	public void checkUninstallPlugin() {
		if(getPlayerPlugin() != null) {
			getPlayerPlugin().checkUninstallPlugin();
		}
	}

	/**
	 * Targets one variant by tag, regardless of which one is active; unknown tags are ignored.
	 */
	public void checkUninstallPlugin(String plugin_type) {
		ILiveCloudPlugin plugin = mPlayerPluginTypes.get(plugin_type);
		if (plugin != null) {
			plugin.checkUninstallPlugin();
		}
	}
	
	@Override
	public boolean isDefaultPluginInstalled() {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().isDefaultPluginInstalled();
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isPluginInstalled() {
		// Same fallback rule as isPluginValid, applied to the installed state.
		if(getPlayerPlugin() != null) {
			if(!getPlayerPlugin().isPluginInstalled()) {
				for (ILiveCloudPluginEx plugin : mPlayerPluginTypes.values()) {
					if(plugin.isPluginInstalled())
						return true;
				}
				return false;
			}
		}
		return true;
	}

	public boolean isPluginInstalled(String plugin_type) {
		ILiveCloudPlugin plugin = mPlayerPluginTypes.get(plugin_type);
		if(plugin != null) {
			return plugin.isPluginInstalled();
		}
		// Unknown tags, including TYPE_SYSTEM, report true.
		return true;
	}
	
	@Override
	public int checkUpdatePlugin(Context context, final ILiveCloudPlugin.PluginDownloadListener pluginDownloadListener) {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().checkUpdatePlugin(context, pluginDownloadListener);
		} else {
			return 0;
		}
	}
	
	@Override
	public int removePlugin() {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().removePlugin();
		} else {
			return 10;
		}
	}

	public int removePlugin(String plugin_type) {
		ILiveCloudPlugin plugin = mPlayerPluginTypes.get(plugin_type);
		if(plugin != null) {
			return plugin.removePlugin();
		} else {
			return 10;
		}
	}
	
	@Override
	public void cancelInstallOrUpdatePlugin() {
		if(getPlayerPlugin() != null) {
			getPlayerPlugin().cancelInstallOrUpdatePlugin();
		}
	}
	
	@Override
	public long getPluginSize() {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().getPluginSize();
		} else {
			return 0L;
		}
	}
	
	@Override
	public String getPluginVersion() {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().getPluginVersion();
		} else {
			// Without a plugin, reports the Android OS release string as the version.
			return Build.VERSION.RELEASE;
		}
	}
	
	@Override
	public String getTag() {
		if(getPlayerPlugin() != null) {
			return getPlayerPlugin().getTag();
		} else {
			return QHVCPlayerPluginBak.TYPE_SYSTEM;
		}
	}
	
	@Override
	public void setDefaultPluginInstalled(boolean installed) {
		// Clearing the flag first cancels pending local loads of these libraries. The flag is then
		// pushed to all four variants, whatever the active type is.
		if(!installed) {
			LocalSoLoadManager.getInstance().cancelLoadSo("transcore", "ffmpeg", "viewer", "dvrender", "jplayer");
		}
		for (ILiveCloudPluginEx plugin : mPlayerPluginTypes.values()) {
			plugin.setDefaultPluginInstalled(installed);
		}
	}
}
