/*
 * Fetches a remote configuration JSON, keeps it in memory and in shared preferences as URL-safe
 * Base64, and refreshes it on a timer. loadConfig records the context, bid and version, registers
 * a callback and starts the first request through updateGodSeesConfig. That method posts app_name,
 * platform and version. Either HTTP outcome clears the in-flight flag, rebuilds the refresh timer
 * on the main-looper handler and notifies every registered callback. The timer period comes from
 * "common.update_interval" in the cached config. Until loadConfig has set a non-empty bid,
 * updateGodSeesConfig returns without sending anything.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpPost;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.utils.JsonUtils;
import com.qihoo.livecloud.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudControlManager {

    static final String TAG = "LiveCloud_NewCloudControl";

    private static final String SP_NAME = "sp.livecloud.database";
    private static final String KEY_CONFIG = "key.config2";
    private static final int    SP_MODE    = Context.MODE_PRIVATE;

    /**
     * Default refresh period in milliseconds: 300 * 1000 = 300000, or five minutes. It is used
     * when the config has no interval or gives zero.
     */
    private static final int CONFIG_UPATE_INTERVAL_TIME = 300 * 1000;

    private static CloudControlManager instance;
    private final  String              newUrl              = "https://config.service.example/sdk";

    private Context                 sContext;
    private volatile SharedPreferences  sDatabase;
    private          PreferencesUtils   preferencesUtils;
    private          String             mConfigJson;
    /**
     * When this is false, loadConfig skips the request and only notifies callbacks with whatever
     * config is already cached.
     */
    private          boolean            enable              = true; // enable or disable cloud control
    private          String             mBid;
    /**
     * Guarded by synchronized(this) in add, remove and getAllCallback; doCallBack iterates a copy
     * instead of this set.
     */
    private          Set<updateConfigCallback> mCallbacks          = new HashSet<updateConfigCallback>();
    private          Timer              mTimer              = null;
    private          TimerTask          mTimerTask          = null;
    private          Object             mLockObject         = new Object();
    private          Handler            mHandler;
    private          String              mVersion;
    /**
     * Set to true while a request is in flight and cleared in both onFailed and onSuccess, so
     * timer ticks that overlap a request are dropped.
     */
    private          AtomicBoolean    mUpdatingConfig     = new AtomicBoolean(false);

    /**
     * 解密底层缓存的json
     *
     * @param decodeData
     * @return
     */
    private static String decryptAES(String decodeData) {
        // Returns "" for null input or when decryption throws, so the caller then stores an empty
        // config.
        String tmp = "";
        if (decodeData != null) {
            try {
                byte[] param = decodeData.getBytes("UTF-8");
                tmp = Stats.decryptConfig(param);
                Logger.v(TAG, "json " + tmp);
            } catch (Throwable e) {
                e.printStackTrace();
                Logger.e(TAG, "json " + e.getMessage());
            }
        }
        return tmp;
    }

    private void doCallBack() {
        // Iterating a snapshot means a callback may add or remove callbacks without changing the
        // set being walked.
        Set<updateConfigCallback> allCallback = getAllCallback();
        if (allCallback != null) {
            Iterator<updateConfigCallback> iterator = allCallback.iterator();
            while (iterator.hasNext()) {
                updateConfigCallback callback = iterator.next();
                if (callback != null) {
                    callback.updateConfigFinish();
                }
            }
        }
    }

    private Set<CloudControlManager.updateConfigCallback> getAllCallback() {
        Set<CloudControlManager.updateConfigCallback> rt = new HashSet<CloudControlManager.updateConfigCallback>();
        synchronized (this) {
            rt.addAll(mCallbacks);
        }
        return rt;
    }

    /**
     * Lazily creates the single instance; the method lock keeps concurrent first calls from
     * creating two.
     */
    public static synchronized CloudControlManager getInstance() {
        if (instance == null) {
            instance = new CloudControlManager();
        }
        return instance;
    }

    /**
     * Returns "" while preferences are not yet created, that is, before loadConfig or
     * getConfigJson(Context) has run.
     */
    private String getString(String key) {
        if (preferencesUtils != null) {
            return preferencesUtils.getString(key);
        }
        return "";
    }

    private void setString(String key, String value) {
        if(preferencesUtils != null) {
            preferencesUtils.putString(key, value);
        }
    }

    private void setupUpdateTimer() {
        if (mHandler != null) {
            // Runs on the main looper, so timer rebuilds happen one at a time on one thread.
            // Cancelling first stops the old task from firing alongside the new one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    unInitUpdateTimer();
                    initUpdateTimer();
                }
            });
        }
    }


    /**
     * 注册云控回调
     *
     * @param callback
     */
    public void addCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unInitUpdateTimer();
        super.finalize();
    }

    public String getConfigJson() {
        synchronized (mLockObject) {
            // Storage is read only while the in-memory copy is empty; once set, the field is
            // returned as is. If Base64 decoding yields null, the field keeps its previous value.
            if (TextUtils.isEmpty(mConfigJson)) {
                String baseStr = getString(KEY_CONFIG);
                if (baseStr != null) {
                    byte[] data = URLSafeBase64.decode(baseStr);
                    if (data != null) {
                        try {
                            mConfigJson = new String(data, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return mConfigJson;
        }
    }

    /**
     * Creates the preferences on demand, so the stored config can be read before loadConfig has
     * been called.
     */
    public String getConfigJson(Context context) {
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(context, SP_NAME);
        }
        return getConfigJson();
    }

    // 初始化定时器
    public void initUpdateTimer() {
        String configJson = getConfigJson();
        long update_interval = 0;
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                JSONObject commJson = json.optJSONObject("common");
                if (commJson != null && commJson.has("update_interval")) {
                    // The value is in seconds and is converted to milliseconds: 60 gives 60000. A
                    // missing key, a parse error or 0 falls back to 300000.
                    update_interval = commJson.getLong("update_interval") * 1000;
                    Logger.v(TAG, "comm json get update_interval " + update_interval);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (update_interval == 0) {
            update_interval = CONFIG_UPATE_INTERVAL_TIME;
        }
        // The timer and task are built only when null; unInitUpdateTimer nulls both, so each
        // reschedule gets fresh objects.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    updateGodSeesConfig();
                }
            };
        }
        try {
            // If this task is already scheduled or was cancelled, or the period is zero or
            // negative, java.util.Timer throws. The empty catch then leaves whatever schedule
            // existed unchanged.
            mTimer.scheduleAtFixedRate(mTimerTask, update_interval, update_interval);
        } catch (Exception e) {
        }
    }

    /**
     * 开启云控服务
     *
     * @param context  非空
     * @param account  自己后台的标示，如拓展字段等。
     * @param bid      app_name或者bid，被透传到云控拉取云控服务。
     * @param callBalk
     */
    public void loadConfig(Context context, String account, String bid, String version, updateConfigCallback callBalk) {
        // Each call overwrites context, bid and version, while the preferences and the handler are
        // created only once.
        sContext = context;
        mBid = bid;
        mVersion = version;
        addCallback(callBalk);
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(sContext,SP_NAME);
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // With cloud control disabled, callbacks are still notified immediately so callers waiting
        // on them proceed.
        if (enable) {
            updateGodSeesConfig();
        } else {
            doCallBack();
        }
    }

    public void removeCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null) {
                mCallbacks.remove(callback);
            }
        }
    }


    /**
     * @deprecated 配置地址固定，此方法不再生效
     * @param url
     */
    @Deprecated
    public void setConfigUrl(String url) {
    }

    public void setEnableCloudControl(boolean enable) {
        this.enable = enable;
    }

    /**
     * Both objects are nulled because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    public void unInitUpdateTimer() {
        // stop timer
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void updateGodSeesConfig() {
        if (TextUtils.isEmpty(mBid)) { // 上层出问题，没有开启服务
            return;
        }

        // The check and the set are one step, so only one of two racing callers posts a request.
        if (!mUpdatingConfig.compareAndSet(false, true)) {
            return;
        }
        // Bid and version are URL-safe encoded before posting, and platform is fixed to "android".
        HashMap<String, String> httpParam = new HashMap<String, String>();
        httpParam.put("app_name", UrlSafeEncode.encode(mBid));    // 在云控中，此处为bid
        httpParam.put("platform", "android");
        httpParam.put("version", UrlSafeEncode.encode(mVersion));
        LiveCloudHttpParam httpPramObj = new LiveCloudHttpParam();
        httpPramObj.setPostParameter(httpParam);
        HttpCallBack callBack = new HttpCallBack() {
            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.i(TAG, "LiveCloud_NewCloudControl，updateGodSeesConfig onFailed, errCode : " + errCode + ", errMessage: " + errMessage);
                // The flag is cleared before rescheduling so the next timer tick can send a new
                // request. A failure leaves the cached config untouched.
                mUpdatingConfig.set(false);
                setupUpdateTimer();

                doCallBack();
            }

            @Override
            public void onProgressAdd(int value) {

            }

            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, "LiveCloud_NewCloudControl，updateGodSeesConfig onSuccess result : " + result);
                mUpdatingConfig.set(false);
                // Only errno 0 with a "data" object changes the config. For "encrypt", 0 stores
                // ccdata as is and 1 decrypts it first. Any other value or a JSON error keeps the
                // previous config, but the timer and callbacks still run.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int errNo = JsonUtils.getJsonInt(jsonObject, "errno", -1);
                        JSONObject jsonDataObject = jsonObject.optJSONObject("data");
                        if (errNo == 0 && jsonDataObject != null) {
                            int encrypt = JsonUtils.getJsonInt(jsonDataObject, "encrypt", -1);
                            String jsonData = JsonUtils.getJsonString(jsonDataObject, "ccdata");
                            switch (encrypt) {
                                case 0: // json string
                                    mConfigJson = jsonData;
                                    // Stored as URL-safe Base64 so getConfigJson can restore it
                                    // into an empty memory cache after a restart.
                                    setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                    break;
                                case 1: // encrypted json
                                    mConfigJson = decryptAES(jsonData);
                                    Logger.i(TAG, "LiveCloud_NewCloudControl, set cloudControl : " + mConfigJson);
                                    setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                    break;
                                default:
                                    Logger.e(TAG, "error! encrypt error, encrypt : " + encrypt);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }

                // The timer is rebuilt after the new config is stored, so initUpdateTimer reads
                // the fresh update_interval.
                setupUpdateTimer();

                doCallBack();
            }
        };
        LCHttpPost mHttpBase64Post = new LCHttpPost(newUrl, httpPramObj, callBack);
        mHttpBase64Post.post();
    }

    /**
     * Called after every fetch attempt, whether it succeeded or failed, and at once from
     * loadConfig when cloud control is disabled.
     */
    public interface updateConfigCallback {
        void updateConfigFinish();
    }

}
