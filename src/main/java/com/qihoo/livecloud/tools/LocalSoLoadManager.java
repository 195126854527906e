/*
 * Loads native libraries by short name. Below API 21 it first scans the installed APK, so that
 * only libraries packaged for the current ABI, and not marked as dynamically delivered, get
 * loaded. init builds a drain runnable and, on those older devices, starts a background thread
 * that runs checkSoInApk. Until the scan sets mCheckStatus, loadSo queues names in mSoToLoad under
 * mLock, and the scan's finally block posts the drain to the main looper. On API 21 and up no scan
 * runs and every request loads at once. cancelLoadSo drops a queued name and marks it dynamic, so
 * later requests skip it.
 */
package com.qihoo.livecloud.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.core.PluginAbiHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LocalSoLoadManager {
    private static LocalSoLoadManager instance;
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private Handler mHanlder;
    private Runnable mLoadSoRunnable;

    /**
     * Number of attempts to open the APK as a zip before the scan counts as failed.
     */
    private static int MAX_TRIES = 3;
    /**
     * Compared with Build.VERSION.SDK_INT: below this level the APK scan gates loading, and at or
     * above it every name is loaded directly.
     */
    private static int CHECK_SO_IN_APK = 21;

    static final String TAG = "LocalSoLoadManager";

    /**
     * Scan state: -1 until the scan ends (and always on API 21+, where it is never read), 1 after
     * a successful scan, 0 after a failed one; isSoInApk treats 0 as every name being present.
     */
    private AtomicInteger mCheckStatus = new AtomicInteger(-1);

    /**
     * Bare names collected by the scan, e.g. the entry lib/<abi>/libtranscore.so is stored as
     * transcore.
     */
    private HashSet<String> mSoSetInApk = new HashSet<String>();
    /**
     * Names filled by cancelLoadSo; nothing removes them, so a cancelled name stays skipped.
     */
    private HashSet<String> mSoSetDynamic = new HashSet<String>();
    /**
     * Names requested before the scan ended, waiting for the drain runnable.
     */
    private ArrayList<String> mSoToLoad = new ArrayList<>();

    private final Object mLock = new Object();

    /**
     * Set true once the scan ends with either outcome, or right away on API 21+; written only
     * through the synchronized setter.
     */
    static boolean apkCheckFinish = false;

    public static synchronized LocalSoLoadManager getInstance() {
        if (instance == null) {
            instance = new LocalSoLoadManager();
        }
        return instance;
    }

    /**
     * Must run before loadSo: without it mHanlder and mLoadSoRunnable stay null, so below API 21
     * requests made before the scan ends are neither queued nor loaded. A null context leaves the
     * handler null; checkSoInApk then records failure and posts nothing, and later loadSo calls
     * load directly.
     */
    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
            mHanlder = new Handler(Looper.getMainLooper());
        }

        mLoadSoRunnable = new Runnable() {
            @Override
            public void run() {
                // Takes a copy of the queue and clears it under the lock, so loading runs without
                // holding mLock and names added meanwhile wait for the next post.
                ArrayList<String> soToLoad = new ArrayList<>();
                synchronized (mLock) {
                    soToLoad.addAll(mSoToLoad);
                    mSoToLoad.clear();
                }

                for (int i = 0; i < soToLoad.size(); i++) {
                    String soName = soToLoad.get(i);
                    // After a failed scan isSoInApk is true for all names, so only cancelled names
                    // are skipped here.
                    if (isSoInApk(soName) && !isSoDynamicLoad(soName)) {
                        wrietLog("mLoadSoRunnable load so " + soName);
                        if (SDKUtils.loadLibrary(mContext, soName)) {
                            // A successful load of transcore runs the tasks collected by
                            // RunnableManager.
                            if (soName.compareToIgnoreCase("transcore") == 0) {
                                RunnableManager.getInstance().runAll();
                            }
                        }

                    } else {
                        wrietLog("mLoadSoRunnable not need load so " + soName);
                    }
                }
                // Runs after every drain, even one that loaded nothing.
                SoLoadTool.verifyLibrary(mContext);
            }
        };

        // The scan runs on its own thread so init returns at once; results reach loadSo through
        // mCheckStatus and the posted drain.
        if (Build.VERSION.SDK_INT < CHECK_SO_IN_APK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    checkSoInApk();
                    wrietLog("checkSoInApk use time: " + (System.currentTimeMillis() - start));
                }
            }).start();
        } else {
            setApkCheckFinish(true);
            SoLoadTool.verifyLibrary(mContext);
        }
    }

    public static void loadLibrary(String soName) {
        getInstance().loadSo(soName);
    }

    public static synchronized void setApkCheckFinish(boolean apkCheckFinish) {
        LocalSoLoadManager.apkCheckFinish = apkCheckFinish;
    }

    private void wrietLog(String log) {
        Logger.d(TAG, log);
    }

    public static synchronized boolean isApkCheckFinish() {
        return apkCheckFinish;
    }

    /**
     * Loads or defers each name. Below API 21, after the scan it loads names that are in the APK
     * and not cancelled; before the scan ends it queues names that are not cancelled. Example:
     * loadSo("transcore") during the scan is queued, and the scan's finally posts the drain, which
     * loads it on the main thread.
     */
    public void loadSo(String... soNames) {
        if (Build.VERSION.SDK_INT < CHECK_SO_IN_APK) {
            if (mCheckStatus.get() != -1) {// 已完成checkso in apk
                for (String soName : soNames) {
                    if (isSoInApk(soName) && !isSoDynamicLoad(soName)) {
                        SDKUtils.loadLibrary(mContext, soName);
                        wrietLog("loadSo check finish:" + soName);
                    } else {
                        wrietLog("loadSo not need load so " + soName + " isSoInApk " + isSoInApk(soName) + " isSoDynamicLoad " + isSoDynamicLoad(soName));
                    }
                }
            } else if (mHanlder != null && mLoadSoRunnable != null) {// checkso in apk未完成
                for (String soName : soNames) {
                    synchronized (mLock) {
                        // A name already cancelled is never queued.
                        if (!isSoDynamicLoad(soName)) {
                            mSoToLoad.add(soName);
                        }
                        wrietLog("loadSo save to list: " + soName);
                    }
                }
                // A scan that ended meanwhile may have drained the queue already; drain it again.
                if (mCheckStatus.get() != -1) {
                    mHanlder.post(mLoadSoRunnable);
                }
            }
        } else {
            for (String soName : soNames) {
                SDKUtils.loadLibrary(mContext, soName);
                wrietLog("loadSo no check:" + soName);
            }
        }
    }

    /**
     * Loads on the calling thread and never queues. Below API 21, isSoInApk reflects only the
     * names collected so far when the scan is still running, so the result depends on how far the
     * scan has got.
     */
    void loadSoSync(String... soNames) {
        if (Build.VERSION.SDK_INT < CHECK_SO_IN_APK) {
            for (String soName : soNames) {
                if (isSoInApk(soName) && !isSoDynamicLoad(soName)) {
                    SDKUtils.loadLibrary(mContext, soName);
                    wrietLog("loadSoSync check:" +soName);
                } else {
                    wrietLog("loadSoSync not need load so " + soName);
                }
            }
        } else {
            for (String soName : soNames) {
                SDKUtils.loadLibrary(mContext, soName);
                wrietLog("loadSoSync no check:" + soName);
            }
        }
    }

    /**
     * Has no effect on API 21+. Otherwise it removes the name from the queue and marks it dynamic,
     * so both loadSo and the drain skip it from then on.
     */
    public void cancelLoadSo(String... soNames) {
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel < CHECK_SO_IN_APK) {
            for (String soName : soNames) {
                synchronized (mLock) {
                    mSoToLoad.remove(soName);
                    mSoSetDynamic.add(soName);
                }
                wrietLog("cancelLoadSo: " + soName);
            }
        }
    }

    /**
     * While the status is still -1, this returns true only for names the scan has already
     * collected.
     */
    private boolean isSoInApk(String soName) {
        if (mCheckStatus.get() == 0) {// checkso in apk失败
            return true;
        }

        synchronized (mLock) {
            return mSoSetInApk.contains(soName);// checkso in apk成功，判断so是否在apk中
        }
    }

    private boolean isSoDynamicLoad(String soName) {
        synchronized (mLock) {
            return mSoSetDynamic.contains(soName);// so是否被动态下载
        }
    }

    /**
     * Runs once, on the thread started by init. It opens the APK up to MAX_TRIES times, collects
     * names under lib/<current ABI>/, and records 1; any throwable, including a null context or an
     * APK that will not open, records 0 and is reported.
     */
    private void checkSoInApk() {
        ZipFile zipFile = null;
        try {
            if (mContext != null) {
                ApplicationInfo appInfo = mContext.getApplicationInfo();
                int tries = 0;
                while (tries++ < MAX_TRIES) {
                    try {
                        zipFile = new ZipFile(new File(appInfo.sourceDir), ZipFile.OPEN_READ);
                        break;
                    } catch (IOException ignored) {

                    }
                }
                if (zipFile == null) {
                    wrietLog("zipFile error ");
                    throw new IOException("checkSoInApk read apk failed");
                }
                String currentAbi = PluginAbiHelper.getCurrentAbi(mContext);
                String lookupPath = "lib" + File.separatorChar + currentAbi + File.separatorChar;
                Enumeration<? extends ZipEntry> entryEnumeration = zipFile.entries();
                while (entryEnumeration.hasMoreElements()) {
                    String entryName = entryEnumeration.nextElement().getName();
                    if (!TextUtils.isEmpty(entryName) && entryName.startsWith(lookupPath)) {
                        // Strips the folder, the lib prefix and .so: lib/<abi>/libtranscore.so
                        // becomes transcore.
                        String soName = entryName.replace(lookupPath + "lib", "").replace(".so", "");
                        if (!TextUtils.isEmpty(soName)) {
                            synchronized (mLock) {
                                mSoSetInApk.add(soName);
                                wrietLog("get so in apk " + soName);
                            }
                        }
                    }
                }
                // Set only after every entry is read, so a reader that sees 1 sees the full set.
                mCheckStatus.set(1);
            } else {
                throw new IllegalArgumentException("checkSoInApk context is null");
            }
        } catch (Throwable e) {
            mCheckStatus.set(0);// checkso in apk失败
            SoErrorReport.report(SoErrorReport.KEY_PLUGIN_CHECKSOINAPK, -1, false, false);
        } finally {
            // Always runs, so queued names are processed even after a failed scan. removeCallbacks
            // first keeps at most one post pending. Without a handler (null context) nothing was
            // queued, so there is nothing to post.
            setApkCheckFinish(true);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException close) {
                }
            }
            if (mHanlder != null) {
                mHanlder.removeCallbacks(mLoadSoRunnable);
                mHanlder.post(mLoadSoRunnable);
            }
        }
    }
}
