/*
 * Builds Messenger clients and servers whose channel is a binder published globally under a string
 * name through ReMessengerUtil. The server registry only publishes: its get returns null. The
 * client registry only looks up and caches the binder, fetching it again once it is no longer
 * alive; its set returns false. Names default to "plugin:<plugin>:Messenger". The codec is created
 * lazily as a DelegatingMessengerCodec. The method factory is passed through as given, so null
 * lets MessengerBuilder supply DefaultMethodFactory.
 */
package com.qihoo.messenger.replugin;

import android.os.IBinder;
import android.util.Log;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Client;
import com.qihoo.messenger.Messenger;
import com.qihoo.messenger.MessengerBuilder;
import com.qihoo.messenger.MessengerCodec;
import com.qihoo.messenger.MessengerMethodFactory;
import com.qihoo.messenger.Server;
import com.qihoo.messenger.annotation.Keep;
import com.qihoo.messenger.replugin.utils.ReMessengerUtil;

import lannotec.CodecDelegate;
import lannotec.DelegatingMessengerCodec;

@Deprecated
@Keep
public class ReMessenger {
    /**
     * Created on the first builder and then reused by every client and server this instance
     * builds.
     */
    private MessengerCodec codec;
    private MessengerMethodFactory methodFactory;
    /**
     * Used only in debug log lines.
     */
    protected String tag = "RePlugin";

    /**
     * Takes the current plugin's name from ReMessengerUtil.getPluginName.
     */
    public static String defaultServerName() {
        return wrapServerName(ReMessengerUtil.getPluginName());
    }

    public static String getHostPluginName() {
        return "main";
    }

    private MessengerBuilder getMessengerBuilder() {
        if (this.codec == null) {
            this.codec = new DelegatingMessengerCodec(new CodecDelegate());
        }
        // A fresh builder on each call; only the registry differs between client and server.
        return MessengerBuilder.create().codec(this.codec).methodFactory(this.methodFactory);
    }

    /**
     * Example: "video" gives "plugin:video:Messenger", and null gives "plugin:_:Messenger".
     */
    public static String wrapServerName(String pluginName) {
        if (pluginName == null) {
            pluginName = "_";
        }
        return String.format("plugin:%s:%s", pluginName, Messenger.TAG);
    }

    /**
     * The name matches what asServer() publishes in a plugin whose getPluginName returns this
     * plugin.
     */
    public Client asClient(String plugin) {
        return asClient(plugin, wrapServerName(plugin));
    }

    public Client asClient(final String plugin, final String name) {
        if (Messenger.S_DEBUG) {
            Log.d(Messenger.TAG, String.format("asClient(%s): plugin = %s, name = %s", this.tag, plugin, name));
        }
        return getMessengerBuilder().registry(new ChannelRegistry() {
            // Holds the looked-up binder across get calls; it is replaced only once isBinderAlive
            // reports false.
            private IBinder cachedBinder;

            private boolean isAlive(IBinder binder) {
                return binder != null && binder.isBinderAlive();
            }

            public final IBinder get() {
                // Fast path without the lock for a cached binder that is still alive.
                if (isAlive(this.cachedBinder)) {
                    return this.cachedBinder;
                }
                // Checked again under the lock, so threads that race past the fast path trigger
                // only one lookup.
                synchronized (this) {
                    if (!isAlive(this.cachedBinder)) {
                        this.cachedBinder = ReMessengerUtil.getGlobalBinder(name);
                        // On a miss, fetchContext is called for the plugin and the lookup is tried
                        // once more. If it still finds nothing, get returns null.
                        if (this.cachedBinder == null) {
                            ReMessengerUtil.fetchContext(plugin);
                            this.cachedBinder = ReMessengerUtil.getGlobalBinder(name);
                        }
                    }
                }
                if (Messenger.S_DEBUG) {
                    Log.d(Messenger.TAG, String.format("asClient(%s): get plugin = %s, name = %s, binder = %s", ReMessenger.this.tag, plugin, name, this.cachedBinder));
                }
                return this.cachedBinder;
            }

            // The client side never publishes a binder.
            public final boolean set(IBinder binder) {
                return false;
            }
        }).asClient();
    }

    public Server asServer() {
        return asServer(defaultServerName());
    }

    public Server asServer(final String name) {
        if (Messenger.S_DEBUG) {
            Log.d(Messenger.TAG, String.format("asServer(%s): name = %s", this.tag, name));
        }
        return getMessengerBuilder().registry(new ChannelRegistry() {
            // The server side never looks a binder up.
            public final IBinder get() {
                return null;
            }

            public final boolean set(IBinder binder) {
                // Publishes under name. A failure is printed and false is returned.
                try {
                    ReMessengerUtil.registerGlobalBinder(name, binder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }).asServer();
    }

    /**
     * Affects only builders made after this call; passing null makes the next build create the
     * default codec again.
     */
    public ReMessenger setCodec(MessengerCodec codec) {
        this.codec = codec;
        return this;
    }

    public ReMessenger setMethodFactory(MessengerMethodFactory methodFactory) {
        this.methodFactory = methodFactory;
        return this;
    }

    public ReMessenger setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
