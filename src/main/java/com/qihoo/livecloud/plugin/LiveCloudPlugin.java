/*
 * Installs, updates, loads and removes named plugins through one process-wide instance, and hands
 * the file and version work to PluginUpdateHelper. An install or update request runs as an
 * AsyncTask download. A map from plugin name to PluginTask keeps at most one running download per
 * name, and later requests join it by adding their callbacks. Each Task retries the helper's
 * install step, counts a plugin found installed as success, clears its configuration on other
 * failures, and then tells its callbacks about start, progress, completion or cancellation. Each
 * Task also owns a NetReport, which opens a stats session when the task starts and reports elapsed
 * time and the background flag when it ends.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginRunningListener;
import com.qihoo.livecloud.plugin.core.PluginUpdateHelper;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UrlSafeEncode;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.DiskUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveCloudPlugin {

    /**
     * Created lazily on first use and never replaced afterwards.
     */
    private static LiveCloudPlugin sLiveCloudPlugin;

    private LiveCloudPlugin() {
    }

    /**
     * The method is static synchronized, so two threads that both see null cannot each create an
     * instance.
     */
    public static synchronized LiveCloudPlugin getInstance() {
        if (sLiveCloudPlugin == null) {
            sLiveCloudPlugin = new LiveCloudPlugin();
        }
        return sLiveCloudPlugin;
    }

    /**
     * A null install directory from PluginConfig makes the install, update, load and remove paths
     * return early with -1, false or nothing.
     */
    private boolean isInstallDirInvalid() {
        File installDir = PluginConfig.getInstallDir();
        return null == installDir;
    }

    /**
     * 将任务置成后台状态
     *
     * @param plugin
     *            插件名称
     */
    public synchronized void backgroundInstallOrUpdatePlugin(String plugin) {
        Logger.i("LiveCloudPlugin", "(%s) (%s) backgroundInstallOrUpdatePlugin",
                ThreadUtils.getCurThreadName(), plugin);

        // Only a running task gets the flag. The flag is read when the task ends and is passed to
        // NetReport.stop and to each onComplete. Within this class it does not change how the
        // download runs.
        PluginTask task = mPluginTasks.get(plugin);
        if ((null != task) && (null != task.task) && (task.running.get())) {
            task.task.background(true);
        }
    }

    /**
     * 取消插件安装或更新任务
     *
     * @param plugin
     *            插件名称
     */
    public synchronized void cancelInstallOrUpdatePlugin(String plugin) {
        Logger.i("LiveCloudPlugin", "(%s) (%s) cancelInstallOrUpdatePlugin",
                ThreadUtils.getCurThreadName(), plugin);

        // cancel(true) asks the AsyncTask to stop. The helper sees this by polling isCancelled
        // through PluginRunningListener, and onCancelled then sends onCancel to every callback.
        PluginTask task = mPluginTasks.get(plugin);
        if ((null != task) && (null != task.task) && (task.running.get())) {
            task.task.cancel(true);
        }
    }

    /**
     * 检查安装插件并返回检查安装结果
     * 
     * @param context
     *            传入context为null时则使用内置上下文
     */
    public int checkInstallPlugin(Context context, final String plugin, String version,
            final ILiveCloudPlugin.PluginDownloadListener listener,
            final LiveCloudPluginCallback callback) {
        // Passes type 0, the first-install download.
        return checkInstallPlugin(context, plugin, version, 0,
                listener, callback);
    }

    /**
     * 检查安装插件并返回检查安装结果
     * 
     * @param context
     *            传入context为null时则使用内置上下文
     * @param type
     *            插件下载业务，0：插件首装下载文件，1：插件升级下载文件
     */
    public synchronized int checkInstallPlugin(Context context, final String plugin, String version, int type,
            final ILiveCloudPlugin.PluginDownloadListener listener,
            final LiveCloudPluginCallback callback) {
        // Returns -1 before the task map is touched, so no entry is created for the name.
        if (isInstallDirInvalid()) {
            return -1;
        }

        // The context is not used for the download. It is only handed back to the callbacks.
        if (null == context) {
            context = PluginConfig.getAppContext();
        }

        Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin, version=%s, type=%d",
                ThreadUtils.getCurThreadName(), plugin, version, type);

        // There is one PluginTask per plugin name, and it is reused across runs. While running is
        // true, a second request starts no new download. It only attaches its callback and returns
        // 12, and its own listener, version and type are ignored. The check and the join hold this
        // object's lock, as clear() does, so a finishing task cannot slip in between.
        PluginTask task = mPluginTasks.get(plugin);
        if ((null != task) && (task.running.get())) {
            // 已经安装或更新执行,则直接添加回调
            if (null != task.task) {
                task.task.addCallback(callback);
            }

            return 12;
        }

        // An entry is created once per distinct name and never removed, so later runs reuse it.
        if (null == task) {
            task = new PluginTask();
            mPluginTasks.put(plugin, task);
        }

        task.plugin = plugin;
        task.running.set(true);
        // A fresh Task is built for each run because an AsyncTask instance can be executed only
        // once.
        task.task = new Task(context, plugin, version, type, listener, callback);
        // doInBackground reads the plugin and version from the Task's fields, not from these
        // arguments.
        task.task.execute(plugin, version);

        // 0 only means a new task was started. The real result arrives later through onComplete.
        return 0;
    }

    /**
     * 检查卸载插件
     *
     * @param plugin
     *            插件名称
     * @param version
     *            插件版本号
     */
    public void checkUninstallPlugin(String plugin, String version) {
        if (isInstallDirInvalid()) {
            return;
        }

        // Example: installed "1.2" and given "1.3" makes Version.compare return a negative value,
        // so the plugin is removed. An installed version equal to or above the given one is kept,
        // and with no installed version nothing happens.
        String oldVersion = PluginUpdateHelper.getPluginVersion(plugin);
        Logger.i("LiveCloudPlugin", "(%s) (%s) checkUninstallPlugin, newVersion=%s, oldVersion=%s",
                ThreadUtils.getCurThreadName(), plugin, version, (null != oldVersion ? oldVersion : ""));

        if (TextUtils.isEmpty(oldVersion)) {
            return;
        }

        if (Version.compare(oldVersion, version) < 0) {
            removePlugin(plugin);
        }
    }

    /**
     * 检查更新插件并返回检查更新结果
     * 
     * @param context
     *            传入context为null时则使用内置上下文
     */
    public int checkUpdatePlugin(Context context, final String plugin, String version,
            final ILiveCloudPlugin.PluginDownloadListener listener) {
        if (isInstallDirInvalid()) {
            return -1;
        }

        if (null == context) {
            context = PluginConfig.getAppContext();
        }

        // 检查是否默认安装
        if (isDefaultPluginInstalled(plugin)) {
            Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin default plugin install",
                    ThreadUtils.getCurThreadName(), plugin);

            return 0;
        }

        final String oldVersion = getPluginVersion(plugin);
        Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin oldVersion=%s, newVersion=%s",
                ThreadUtils.getCurThreadName(), plugin, oldVersion, version);

        // 版本号有效且新版本号不小于旧版本号时才继续，否则不升级
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(oldVersion)
                && (Version.compare(version, oldVersion) >= 0)) {
            // A null version asks whether any copy of the plugin is installed.
            if (isPluginInstalled(plugin, null)) {
                // 旧插件已安装

                int ret;
                // If the requested version's files are already present, no download is needed. It
                // is applied only while the plugin is not loaded; when it is loaded, 17 is
                // returned and nothing is switched.
                if (isPluginInstalled(plugin, version)) {
                    // 需要升级的插件已安装
                    Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin update new plugin",
                            ThreadUtils.getCurThreadName(), plugin);

                    if (!isPluginLoaded(plugin)) {
                        // 插件未加载，执行更新
                         ret = PluginUpdateHelper.updatePlugin(plugin, version);
                    } else {
                        // 插件已加载
                        ret = 17;
                    }

                    Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin update new plugin, ret=%d",
                            ThreadUtils.getCurThreadName(), plugin, ret);
                } else {
                    // 检查安装当前安装插件版本
                    Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin download new plugin",
                            ThreadUtils.getCurThreadName(), plugin);

                    // Type 1 marks this as an update download. The callback only logs, so the
                    // caller sees just the immediate code: 0 when a task started, 12 when it
                    // joined a running one, -1 when there is no install directory.
                    ret = checkInstallPlugin(context, plugin, version, 1, listener, new LiveCloudPluginCallback() {

                        @Override
                        public void onCancel(Context context, String plugin) {
                            Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onCancel, type=%d",
                                    ThreadUtils.getCurThreadName(), plugin, 1);
                        }

                        @Override
                        public void onComplete(Context context, String plugin,
                                               boolean background, int result) {
                            Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onComplete, type=%d result=%d",
                                    ThreadUtils.getCurThreadName(), plugin,
                                    1, result);
                        }

                        @Override
                        public void onProgress(Context context, String plugin,
                                               int progress) {
                            Logger.d("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onProgress, type=%d progress=%d",
                                    ThreadUtils.getCurThreadName(), plugin,
                                    1, progress);
                        }

                        @Override
                        public void onStart(Context context, String plugin) {
                            Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onStart, type=%d",
                                    ThreadUtils.getCurThreadName(), plugin, 1);
                        }
                    });

                    Logger.i("LiveCloudPlugin",
                            "(%s) (%s) checkUpdatePlugin download new plugin, ret=%d",
                            ThreadUtils.getCurThreadName(), plugin, ret);
                }

                return ret;
            } else {
                // 旧插件未安装
                Logger.i("LiveCloudPlugin", "(%s) (%s) checkUpdatePlugin old plugin not install",
                        ThreadUtils.getCurThreadName(), plugin);
            }
        }

        // Reached when the plugin has no installed version, when the requested version is empty or
        // ranks below the installed one, or when the old plugin is not installed. All of these
        // return 0, the same as the default-install case.
        return 0;
    }

    /**
     * 返回已安装插件版本
     *
     * @param plugin
     *            插件名称
     *
     * @return 已安装插件版本
     */
    public String getPluginVersion(String plugin) {
        // Unlike the checks below, this does not test the install directory first.
        return PluginUpdateHelper.getPluginVersion(plugin);
    }

    /**
     * 默认内置安装
     *
     * @param name
     *            插件名
     *
     * @return true 安装，false 未安装
     */
    public boolean isDefaultPluginInstalled(final String name) {
        return PluginUpdateHelper.isDefaultPluginInstalled(name);
    }

    /**
     * 插件安装
     *
     * @param name
     *            插件名称
     * @param version
     *            插件版本号
     *
     * @return true 已安装，false 未安装
     */
    public boolean isPluginInstalled(final String name, final String version) {
        if (isInstallDirInvalid()) {
            return false;
        }

        return PluginUpdateHelper.isPluginInstalled(name, version);
    }

    /**
     * 检查插件是否加载
     *
     * @param plugin
     *            插件名称
     *
     * @return true 已加载，false 未加载
     */
    public boolean isPluginLoaded(String plugin) {
        if (isInstallDirInvalid()) {
            return false;
        }

        return PluginUpdateHelper.isPluginLoaded(plugin);
    }

    /**
     * 返回插件是否有效
     * 
     * @param plugin
     *            插件名称
     * @return true有效、false无效
     */
    public boolean isPluginValid(String plugin) {
        // Evaluation short-circuits: a default-installed plugin counts as valid without checking
        // whether it is installed or loaded.
        return (isDefaultPluginInstalled(plugin) || (isPluginInstalled(plugin, null) && isPluginLoaded(plugin)));
    }

    /**
     * 加载插件
     *
     * 1、检查已插件是否加载，若已加载，返回成功；
     * 2、检查插件加载；
     *
     * @param plugin
     *            插件名称
     *
     * @return 加载结果：0成功，负数失败
     */
    public int loadPlugin(String plugin) {
        if (isInstallDirInvalid()) {
            return -1;
        }

        // Loading an already loaded plugin is a no-op that still returns 0.
        if (PluginUpdateHelper.isPluginLoaded(plugin)) {
            // 插件已加载
            return 0;
        }

        return PluginUpdateHelper.loadPlugin(plugin);
    }

    /**
     * 卸载插件
     *
     * @param plugin
     *            插件名称
     *
     * @return 卸载结果：0成功，负数失败
     */
    public int removePlugin(String plugin) {
        if (isInstallDirInvalid()) {
            return -1;
        }

        int result = PluginUpdateHelper.removePlugin(plugin, null);
        // The version is read after the removal, so the log shows whatever the helper reports once
        // the plugin is gone.
        final String version = PluginUpdateHelper.getPluginVersion(plugin);

        Logger.i("LiveCloudPlugin",
                "(%s) (%s) removePlugin, version=%s, result=%d",
                ThreadUtils.getCurThreadName(), plugin, version, result);

        return result;
    }

    /**
     * 设置默认内置安装状态
     * 
     * @param plugin
     *            插件名
     * @param install
     *            是否已安装
     */
    public void setDefaultPluginInstalled(String plugin, boolean install) {
        Logger.i("LiveCloudPlugin", "(%s) (%s) setDefaultPluginInstalled, install=%b",
                ThreadUtils.getCurThreadName(), plugin, install);

        PluginUpdateHelper.setDefaultPluginInstalled(plugin, install);
    }

    /**
     * doInBackground runs on a worker thread. onPreExecute, onProgressUpdate, onPostExecute and
     * onCancelled run on the thread AsyncTask posts results to. The callback set has its own lock
     * because addCallback is called from request threads.
     */
    class Task extends AsyncTask<String, Integer, Integer> {

        private Context context;
        private String plugin;
        private String version;
        private int type;
        /**
         * Atomic because request threads set it while the task's own callbacks read it.
         */
        private AtomicBoolean background;
        private ILiveCloudPlugin.PluginDownloadListener listener;
        /**
         * Because this is a HashSet, a callback added twice is notified only once per event.
         */
        private Set<LiveCloudPluginCallback> callbacks;

        /**
         * Built in the constructor, so the session id and free space are fixed when the task is
         * created, before execute runs.
         */
        private NetReport netReport;

        public Task(Context context, String plugin, String version, int type,
                ILiveCloudPlugin.PluginDownloadListener listener,
                LiveCloudPluginCallback callback) {
            this.context = context;
            this.plugin = plugin;
            this.version = version;
            this.background = new AtomicBoolean(false);
            this.type = type;
            this.listener = listener;
            this.callbacks = new HashSet<>();

            if (null != callback) {
                synchronized (callbacks) {
                    this.callbacks.add(callback);
                }
            }

            netReport = new NetReport();
        }

        public void addCallback(LiveCloudPluginCallback callback) {
            if (null != callback) {
                synchronized (callbacks) {
                    this.callbacks.add(callback);
                }
            }
        }

        public void background(boolean flag) {
            background.set(flag);
        }

        @Override
        protected Integer doInBackground(final String... params) {
            int ret = 0;

            int retryCount = 0;
            // retryCount is incremented in the condition, so the helper sees attempts numbered
            // from 1 up to RETRY_COUNT_MAX. If that constant is 0 or less, the helper is never
            // called and ret stays 0.
            while (retryCount++ < PluginConfig.RETRY_COUNT_MAX) {
                ret = PluginUpdateHelper.checkInstallOrUpdatePlugin(plugin, version, type, retryCount, listener,
                        new PluginRunningListener() {

                            @Override
                            public boolean isCancelled() {
                                // Cancellation is cooperative: the helper has to poll this to stop
                                // early.
                                return Task.this.isCancelled();
                            }

                            @Override
                            public void onProgress(int progress) {
                                // Each value is delivered to onProgressUpdate and from there to
                                // every callback's onProgress.
                                publishProgress(progress);
                            }

                        });

                // 加载失败，重新尝试加载
                if ((ret == 0)
                        || (ret == 1)) {// 安装或已经安装
                    break;
                }
            }

            // After the retries, any nonzero result, including 1, becomes 0 if the plugin is found
            // installed. A first install (type 0) accepts any version; an update accepts only the
            // requested version.
            if ((ret != 0)
                    && isPluginInstalled(plugin, (type == 0 ? null : version))) {
                // 插件已安装则视为成功
                ret = 0;
            }

            // Results other than 0 and 1 clear the plugin's configuration, using the same version
            // rule as the check above.
            if ((ret != 0) && (ret != 1)) {
                // 清除无效插件安装
                PluginUpdateHelper.clearPluginConfig(plugin, type == 0 ? null : version);
            }

            return ret;
        }

        /**
         * AsyncTask calls either onPostExecute or onCancelled, never both, so this runs once per
         * task, before the callbacks are told. The map entry is kept; only running and task are
         * reset, which lets the next checkInstallPlugin start a fresh Task.
         */
        private void clear() {
            synchronized (LiveCloudPlugin.this) {
                PluginTask task = mPluginTasks.get(plugin);
                if (null != task) {
                    task.running.set(false);
                    task.task = null;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A cancelled task reports status 1 to the stats session.
            netReport.stop(1, background.get());
            // Runs before the callbacks, so a callback that asks for the same plugin again gets a
            // new task instead of 12.
            clear();

            // The callbacks are called while the set's lock is held, so a concurrent addCallback
            // waits until every onCancel has returned.
            synchronized (callbacks) {
                for (final LiveCloudPluginCallback callback : callbacks) {
                    if (null != callback) {
                        callback.onCancel(context, plugin);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The download result doubles as the status reported to stats.
            netReport.stop(result, background.get());
            clear();

            // onComplete is called on a snapshot copied under the lock, so callbacks run without
            // holding it.
            Set<LiveCloudPluginCallback> set = new HashSet<>();
            synchronized (callbacks) {
                set.addAll(callbacks);
            }

            for (final LiveCloudPluginCallback callback : set) {
                if (null != callback) {
                    callback.onComplete(context, plugin, background.get(), result);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs before doInBackground, on the thread that called execute, so the start time
            // excludes queueing inside the worker.
            netReport.start(plugin, version, type);

            synchronized (callbacks) {
                for (final LiveCloudPluginCallback callback : callbacks) {
                    if (null != callback) {
                        callback.onStart(context, plugin);
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            synchronized (callbacks) {
                for (final LiveCloudPluginCallback callback : callbacks) {
                    if (null != callback) {
                        // Each publishProgress call passes exactly one value, so only values[0] is
                        // read.
                        callback.onProgress(context, plugin, values[0]);
                    }
                }
            }
        }

        /**
         * Detaches a callback, so it gets no later progress, cancel or completion events from this
         * task.
         */
        public void removeCallback(LiveCloudPluginCallback callback) {
            if (null != callback) {
                synchronized (callbacks) {
                    this.callbacks.remove(callback);
                }
            }
        }

    }

    /**
     * Keeps one stats session per Task, keyed by a generated session id. start must be called
     * before stop, because stop reads the time and fields that start sets.
     */
    static class NetReport {

        private boolean start;

        private long space;
        private String plugin;
        private String plugin_ver;
        private String plugin_dt;
        private String sid;
        private long time;

        public NetReport() {
            // The id is the MD5 of the current time plus a random int, so tasks created in the
            // same millisecond still get different ids.
            sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt()));

            // Any failure, such as getInstallDir returning null, is caught and recorded as free
            // space -1.
            try {
                String installDir = PluginConfig.getInstallDir().getAbsolutePath();
                space = DiskUtils.getFreeSpaces(installDir);
            } catch (Throwable e) {
                space = -1;
            }
        }

        public void start(String plugin, String version, int type) {
            try {
                final Context context = PluginConfig.getAppContext();
                String network = NetUtil.getNetworkTypeName(context);

                // The time and the three fields are kept so that stop can report them even when
                // the session did not open.
                time = System.currentTimeMillis();

                this.plugin = plugin;
                this.plugin_ver = version;
                this.plugin_dt = (type == 0 ? "install" : "update");

                Map<String, String> kvm = new HashMap<>();
                kvm.put("module", "tools");
                kvm.put("sdk_ver", Stats.getVersion());
                kvm.put("plugin", plugin);
                kvm.put("plugin_ver", version);
                kvm.put("plugin_dt", plugin_dt);
                kvm.put("plugin_space", String.valueOf(space));

                // start is true only when the session opened. Any exception above leaves it false,
                // which sends stop down the one-shot path.
                start = Stats.sessionStart(sid, null, null, network, null, kvm);
            } catch (Throwable e) {
                start = false;
            }

        }

        public void stop(int stt, boolean background) {
            // Without a session, one event carries every field plus the elapsed time and
            // background flag. If start threw before setting time, time is still 0, so plugin_time
            // holds the raw current millis.
            if (!start) {
                Map<String, String> kvm = new HashMap<>();
                kvm.put("module", "tools");
                kvm.put("sdk_ver", Stats.getVersion());
                kvm.put("plugin", this.plugin);
                kvm.put("plugin_ver", this.plugin_ver);
                kvm.put("plugin_dt", this.plugin_dt);
                kvm.put("plugin_space", String.valueOf(space));

                kvm.put("plugin_time", String.valueOf(System.currentTimeMillis() - time));
                kvm.put("plugin_bg", String.valueOf(background));

                Stats.notifyWithoutJni("debug", "plugin", "404", stt, kvm);

                return;
            }

            // With a session open, only the elapsed time and background flag are sent, as
            // "&key=value" pairs with encoded values. Example:
            // "&plugin_time=1500&plugin_bg=false", though HashMap order is not fixed. Exceptions
            // are swallowed.
            try {
                Map<String, String> kvm = new HashMap<>();
                kvm.put("plugin_time", String.valueOf(System.currentTimeMillis() - time));
                kvm.put("plugin_bg", String.valueOf(background));

                StringBuilder builder = new StringBuilder();

                Set<Map.Entry<String, String>> set = kvm.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    builder.append("&");

                    builder.append(entry.getKey());
                    builder.append("=");
                    builder.append(UrlSafeEncode.encode(entry.getValue()));
                }

                Stats.notifyCommonStat(sid, "plugin", 404, stt, builder.toString());

                // The session is stopped and then destroyed, so each NetReport reports only once
                // through this path.
                Stats.sessionStop(sid);
                Stats.sessionDestroy(sid);
            } catch (Throwable ignored) {
            }
        }

    }

    /**
     * Holds the per-name state. running and task are changed only while this LiveCloudPlugin's
     * lock is held, and task is null whenever no run is active.
     */
    class PluginTask {

        public String plugin;
        public Task task;
        public AtomicBoolean running;

        private PluginTask() {
            this.running = new AtomicBoolean(false);
        }

    }

    /**
     * A plain HashMap keyed by plugin name. Every read and write happens inside a synchronized
     * method or the block in clear(), all on this instance.
     */
    private Map<String, PluginTask> mPluginTasks = new HashMap<>();

}
