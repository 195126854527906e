/*
 * Installs a process-wide handler for uncaught Java exceptions that writes a text crash report,
 * packs it into a zip named from SDK config values and the crash time, deletes the text file,
 * uploads the zip, and then passes the exception on to the handler that was installed before. init
 * must run first, because it reads the cloud-control switches. Only when Java crash upload is on
 * does init set the context, config and log directory that the crash path and uploadCrashZipFile
 * rely on. On a crash the steps fill mCrashTime, mCrashFileName and mCrashZipFileName in order,
 * and each step reads the field the step before it set. uploadCrashZipFile later sends any .zip or
 * .dmp left in that directory.
 */
package com.qihoo.livecloud.crashupload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadError;
import com.qihoo.livecloud.upload.utils.UploadUtil;
import com.qihoo.livecloud.utils.FileUtils;
import com.qihoo.livecloud.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipOutputStream;

/**
 * Only one instance exists, so every crash and every later scan share the same file-name fields.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "LiveCloud_crashUpload";

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, on the
     * first getInstance call, and class initialization makes that creation thread-safe.
     */
    private static class DefaultExceptionHandlerHolder{
        private static DefaultExceptionHandler instance = new DefaultExceptionHandler();
    }

    private DefaultExceptionHandler(){}

    public static DefaultExceptionHandler getInstance(){
        return DefaultExceptionHandlerHolder.instance;
    }

    /**
     * Bucket name signed into every upload token, for both the form path and the block path.
     */
    private final static String CRASH_BUCKET = "android-crash-report";
    /**
     * This constant and CRASH_REPORT_ST are passed unchanged to Stats.notifyCommonStat after a
     * successful upload.
     */
    private final static String CRASH_BUSINESS_SUBID = "crashReport";
    private final static int CRASH_REPORT_ST = 408;

    //系统默认的异常处理(默认情况下系统会打印异常栈信息)
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    /**
     * Application context, set only when Java crash upload is on; dumpPhoneInfo and doUpload
     * dereference it.
     */
    private Context mContext;
    /**
     * Directory of the form <filesDir>/Crash/log/; file names are appended to it directly, so the
     * trailing slash is required.
     */
    private String mPath;
    /**
     * Crash time in yyyyMMdd-HHmmss form, shared by the text file name and the zip file name.
     */
    private String mCrashTime;
    private String mCrashFileName;
    private String mCrashZipFileName;
    /**
     * Config captured once in init; zipCrashFile reads this copy, while doUpload fetches the
     * config again.
     */
    private QHVCSdkConfig mConfig;

    // 控制开关
    private boolean openJavaCrashUpload = false;
    private boolean openNativeCrashUpload = false;

    /**
     * Text report path is mPath + this prefix + mCrashTime + FILE_NAME_SUFFIX.
     */
    private final String FILE_NAME = "QHVCSDK_crash-";

    private final String FILE_NAME_SUFFIX = ".txt";

    /**
     * 轻量级异常监控初始化入口
     *
     * @param context 上下文
     */
    public void init(Context context) {
        Logger.i(TAG, "LiveCloud_crashUpload,DefaultExceptionHandler init..");
        if (context != null) {
            // The switches must be read before the check below; otherwise openJavaCrashUpload
            // would still hold its previous value, which is false on the first call.
            initCrashReportCloudControl(context);
            if(openJavaCrashUpload){
                // Keeping the application context means the singleton never holds an Activity.
                mContext = context.getApplicationContext();
                // 获取系统默认的异常处理器
                mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                // 将当前实例设为系统默认的异常处理器
                Thread.setDefaultUncaughtExceptionHandler(DefaultExceptionHandler.this);
                // The previous default handler is saved above so that uncaughtException can chain
                // to it.
                mConfig = QHVCSdk.getInstance().getConfig();
                mPath = context.getFilesDir().getAbsolutePath() + "/Crash/log/";
            }else {
                Logger.w(TAG, "LiveCloud_crashUpload, warning, upload_java_crash is closed! ");
            }
            openNativeCrashUpload = false;
            if(openNativeCrashUpload){
                createRootPath();
                QHVCNativeCrashHandler.getInstance().init(mPath);
            }
        } else {
            Logger.e(TAG, "LiveCloud_crashUpload, error!! context is null, initialize failed!");
        }
    }

    /**
     * Each switch is on only when its cloud-control field equals exactly 1; any other value turns
     * it off.
     */
    private void initCrashReportCloudControl(Context context) {
        String crashControlJson = CloudControlManager.getInstance().getConfigJson(context);
        CloudControlTrans crashControlTrans = CloudControlTrans.fromJsonString(crashControlJson);
        if (crashControlTrans.upload_java_crash == 1) {
            openJavaCrashUpload = true;
        } else {
            openJavaCrashUpload = false;
        }
        if(crashControlTrans.upload_c_crash == 1){
            openNativeCrashUpload = true;
        }else{
            openNativeCrashUpload = false;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Order matters: dumping sets the time and the file name, zipping needs both, the text
        // file is deleted only after zipping, and the zip is uploaded last. The previous handler
        // runs after the upload call returns; if none was saved, handling ends here.
        ex.printStackTrace();
        dumpExceptionToSDCard(ex);
        zipCrashFile();
        deleteCrashFile();
        doUpload(new File(mCrashZipFileName));

        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 获取crash report并写入崩溃日志
     *
     * @param ex throwable
     */
    private void dumpExceptionToSDCard(Throwable ex) {
        // The file goes to internal storage (mPath), so it is written whether or not external
        // storage is mounted.
        //先createRootPath
        createRootPath();
        // The name has one-second resolution, so two crashes in the same second share a name and
        // FileWriter overwrites the earlier report.
        long timestamp = System.currentTimeMillis();
        mCrashTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(timestamp));
        mCrashFileName = mPath + FILE_NAME + mCrashTime + FILE_NAME_SUFFIX;
        File file = new File(mCrashFileName);
        try {
            // Layout: time line, device block, blank line, stack trace. Any failure, including the
            // package lookup in dumpPhoneInfo, is caught and only logged, so zipping and uploading
            // still run.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(mCrashTime);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Logger.e(TAG, "dump crash info failed");
        }
    }

    /**
     * Writes one "Label: value" line per item. For example, versionName 1.2 with versionCode 12
     * prints "App Version: 1.2_12".
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("PackageName: ");
        pw.println(mContext.getPackageName());
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print("_");
        pw.println(pi.versionCode);
        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        pw.print("Vendor: ");
        pw.println(android.os.Build.MANUFACTURER);
        pw.print("Model: ");
        pw.println(android.os.Build.MODEL);

        pw.print("CPU ABI: ");
        // Older API levels fall back to the single CPU_ABI value. From API 21, every supported ABI
        // is printed on one line, each followed by two spaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// Android L (Lollipop، API 21)
            String[] abis = Build.SUPPORTED_ABIS;
            for (String abi : abis) {
                pw.print(abi + "  ");
            }
            pw.println();
        } else {
            pw.println(Build.CPU_ABI);
        }
    }

    /**
     * 压缩crash日志
     */
    private void zipCrashFile() {
        // These defaults fill any part of the name when no config is available; only the user id
        // is also replaced when it is empty.
        String appKey = "non";
        String appSubId = "non";
        String appVersion = "0.0.0.0";
        String token = "non";
        if (mConfig != null) {
            token = mConfig.getUserId();
            if(TextUtils.isEmpty(token)){
                token = "non";
            }
            appKey = mConfig.getBusinessId();
            appSubId = mConfig.getMachineId();
            appVersion = mConfig.getAppVersion();
        }

        // The name is businessId-appVersion-machineId-userId-crashTime.zip in mPath. For example,
        // business b1, version 2.0, machine m, an empty user id and time T give
        // b1-2.0-m-non-T.zip.
        mCrashZipFileName = String.format(mPath+"%s-%s-%s-%s-%s.zip", appKey, appVersion, appSubId, token, mCrashTime);

        ZipOutputStream zos = null;
        try {
            // Errors are only printed; mCrashZipFileName is already set, so doUpload still runs on
            // whatever file exists.
            zos = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(mCrashZipFileName), 1024 * 1024));
            ZipUtils.zipFile(new File(mCrashFileName), zos, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a ZipOutputStream finishes the archive and writes its central directory;
            // without this step the zip would be unreadable.
            try {
                if (zos != null){
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.i(TAG, "LiveCloud_crashUpload, zipCrashFile, path = " + mCrashZipFileName);
    }

    /**
     * 上传crash日志
     *
     * @param file zip
     */
    private void doUpload(final File file) {
        Logger.i(TAG, "LiveCloud_crashUpload,  doUpload.. crash file: " + file.getName());
        // The size threshold and the block queue count come from the cloud-control JSON.
        SDKUploadControl control = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        long fileSizeThreshold = control.getFileSizeThreshhold();


                int blockNums = 0;
                // The threshold is multiplied by 1000, so it counts units of 1000 bytes. With a
                // threshold of 500, a file above 500000 bytes is uploaded in getQueueNum() blocks;
                // otherwise blockNums stays 0 and a form token is used.
                if (file.length() > fileSizeThreshold * 1000) {//多块上传
                    blockNums = control.getQueueNum();
                }

                String token;

                if (blockNums == 0) {//表单上传
                    token = UploadUtil.getFormToken(file, CRASH_BUCKET, Stats.getak(), Stats.getsk());
                } else {//分块上传
                    token = UploadUtil.getBlockToken(file, CRASH_BUCKET, blockNums, Stats.getak(), Stats.getsk());
                }

                LiveCloudUploadManager un = new LiveCloudUploadManager("up-beijing.oss.yunpan.360.cn");
                QHVCSdkConfig sdkConfig = QHVCSdk.getInstance().getConfig();
                // The MD5 of the current milliseconds concatenated with a random int tags this
                // upload, and the same value is sent with the stat event on success.
                final String sid =  MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
                String netinfo = NetUtil.getNetworkTypeName(mContext);
                // The zip's file name doubles as the request id and is reported as crash_zip.
                final String rid = file.getName();
                String imei = DeviceIDUtils.getIMEI2(mContext);
                // Here appKey takes the user id, whereas zipCrashFile's appKey is the business id;
                // the defaults are an empty string and 0.0.0.0.
                String appKey = "";
                String appVersion = "0.0.0.0";
                if (sdkConfig != null) {
                    appKey = sdkConfig.getUserId();
                    appVersion = sdkConfig.getAppVersion();
                }
                LiveCloudUploadConfig liveCloudUploadConfig = new LiveCloudUploadConfig(appKey, sid, "QHVCExceptionGatherChannel", appVersion, netinfo, rid, imei);

                // Only success deletes the zip. After a failure the file stays in mPath, so
                // uploadCrashZipFile can send it on a later run.
                un.uploadFile(file, token, liveCloudUploadConfig, new OnUploadListener() {
                    @Override
                    public void onBlockProgress(int uploadedBlockNum, int totalBlockNum) {
                    }

                    @Override
                    public void onSuccess(String url) {
                        Logger.i(TAG, "LiveCloud_crashUpload, upload crash file success, result: " + url);
                        crashUploadDot(sid, rid);
                        //delete crash zip file
                        FileUtils.deleteFile(file.getAbsolutePath());
                    }

                    @Override
                    public void onFailed(UploadError error) {
                        Logger.i(TAG, "LiveCloud_crashUpload, upload crash file failed, errCode: " + error.getErrCode() + ", errMsg: " + error.getErrMsg());
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }
                });
    }

    //上报crash数据打点
    private void crashUploadDot(String sid, String crash_key) {
        // crash_zip is always present; each of the eight module version keys is added only when
        // that version string is non-empty.
        Map<String, String> map = new HashMap<String, String>();
        map.put("crash_zip", crash_key);
        if (!TextUtils.isEmpty(ModuleVersion.getToolsVersion())) {
            map.put("common_ver", ModuleVersion.getToolsVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getPlayerVersion())) {
            map.put("player_ver", ModuleVersion.getPlayerVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getRecorderVersion())) {
            map.put("recorder_ver", ModuleVersion.getRecorderVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getHostinVersion())) {
            map.put("hostin_ver", ModuleVersion.getHostinVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getInteractVersion())) {
            map.put("interact_ver", ModuleVersion.getInteractVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getLocalServerVersion())) {
            map.put("localserver_ver", ModuleVersion.getLocalServerVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getScreenCastVersion())) {
            map.put("screencast_ver", ModuleVersion.getScreenCastVersion());
        }
        if (!TextUtils.isEmpty(ModuleVersion.getVideoEditorVersion())) {
            map.put("videoeditor_ver", ModuleVersion.getVideoEditorVersion());
        }
        Stats.notifyCommonStat(sid, CRASH_BUSINESS_SUBID, CRASH_REPORT_ST, 3, map);
    }

    /**
     * 创建缓存路径
     */
    private void createRootPath() {
        // mkdirs creates every missing parent. Its result is ignored, so a failure surfaces later
        // as the caught exception in dumpExceptionToSDCard.
        File path = new File(mPath);
        if(!path.exists()){
            path.mkdirs();
        }
    }

    /**
     * crash记录文件被压缩后，删除无用的文本
     */
    private void deleteCrashFile() {
        // Removing the text file leaves only the zip, and isCrashFile ignores .txt files anyway.
        FileUtils.deleteFile(mCrashFileName);
    }

    /**
     * After sleeping 60 seconds on a new thread, calls doUpload for each regular .zip or .dmp file
     * in mPath. It returns early if init never set mPath or the directory does not exist.
     */
    public void uploadCrashZipFile(){

        new Thread() {
            public void run() {
                try {
                    sleep(1000 * 60);
                    if(TextUtils.isEmpty(mPath)){
                        Logger.i(TAG, "LiveCloud_crashUpload, warning, mPath is null! ");
                        return;
                    }
                    File crashFilePath = new File(mPath);
                    if (!crashFilePath.exists()) {
                        return ;
                    }
                    // listFiles returns null on an I/O error; the resulting exception reaches the
                    // catch below and stops the scan.
                    for (File file : crashFilePath.listFiles()) {
                        if(!file.isDirectory() && isCrashFile(file.getName())){
                            doUpload(file);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Matches by suffix only, case-sensitively: x.dmp is accepted, while a.ZIP and a.txt are
     * rejected.
     */
    private boolean isCrashFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {return false;}
        if(fileName.endsWith(".zip") || fileName.endsWith(".dmp")){
            return true;
        }else{
            return false;
        }
    }
}
