/*
 * Parses the "common" object of a config JSON into public int fields that start with built-in
 * defaults. fromJsonString returns a new instance rather than null. Null, empty or malformed input
 * leaves the defaults, and so does "enable": 0. Each recognized key overwrites one field, and
 * unrecognized keys are only logged and counted.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudControlTrans {

    static final String TAG = "NewCloudControl";

    // 都默认打开
    public int dns_cache_enable = 1;
    /**
     * The name says seconds, but the default is 300000. dns_cache_timeout is copied in without
     * unit conversion.
     */
    public int dns_cache_seconds = 300 * 1000;
    public int time_adjust_threshold = 200;
    // 都默认关闭
    public int no_stats_upload = 0;
    @Deprecated
    public int upload_dump = 0;
    public int write_file_log = 0;
    public int upload_java_crash = 0;
    public int upload_c_crash = 0;
    public int enable_authenticate = 0;
    // 120s
    public int authenticate_delay = 120;

    public int enable = 1;

    public static CloudControlTrans fromJsonString(String jsonStr) {
        CloudControlTrans data = new CloudControlTrans();
        if (! TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONObject commJson = json.optJSONObject("common");
                if (commJson != null) {
                    // An enable of 0 returns the defaults and ignores every other key in common.
                    // The returned object still has enable = 1.
                    if (commJson.has("enable") && commJson.getInt("enable") == 0) {
                        Logger.i(TAG, "CloudControlTrans enable = 0 return " + data.toString());
                        return data;
                    }

                    int varCount = 0;       // json 中的 key 总数
                    int matchCount = 0;     // 成功被赋值的个数
                    int notMatchCount = 0;  // json 中未找到匹配的个数
                    // A known key holding a non-integer makes getInt throw. Fields assigned before
                    // it in key iteration order keep their new values, and later ones stay at
                    // their defaults.
                    Iterator keyIter = commJson.keys();
                    while (keyIter.hasNext()) {  // 遍历 json 中的所有 key
                        String name = (String)keyIter.next();
                        varCount++;
                        // JSON keys do not always match field names: use_dns_cache fills
                        // dns_cache_enable and dns_cache_timeout fills dns_cache_seconds.
                        if (name.equals("use_dns_cache")) {
                            data.dns_cache_enable = commJson.getInt(name);
                        } else if (name.equals("dns_cache_timeout")) {
                            data.dns_cache_seconds = commJson.getInt(name);
                        } else if (name.equals("time_adjust_threshold")) {
                            data.time_adjust_threshold = commJson.getInt(name);
                        } else if (name.equals("no_stats_upload")) {
                            data.no_stats_upload = commJson.getInt(name);
                        } else if (name.equals("upload_dump")) {
                            data.upload_dump = commJson.getInt(name);
                        } else if (name.equals("upload_java_crash")) {
                            data.upload_java_crash = commJson.getInt(name);
                        } else if (name.equals("upload_c_crash")) {
                            data.upload_c_crash = commJson.getInt(name);
                        } else if (name.equals("write_file_log")) {
                            data.write_file_log = commJson.getInt(name);
                        } else if (name.equals("enable_authenticate")) {
                            data.enable_authenticate = commJson.getInt(name);
                        } else if (name.equals("authenticate_delay")) {
                            data.authenticate_delay = commJson.getInt(name);
                        } else if (name.equals("enable")) {
                            data.enable = commJson.getInt(name);
                        } else {
                            // json 中的这个 key 也许是过期的，也许是打错字，对这样的json统一报错
                            Logger.v(TAG, "not match key =  " + name);
                            notMatchCount++;
                            // Skipping matchCount keeps varCount equal to matchCount plus
                            // notMatchCount once the loop finishes.
                            continue;
                        }
                        matchCount++;
                    }
                    Logger.v(TAG, "comm json all obj count " + varCount
                            + " var count " + data.getVarCount() + " match count "
                            + matchCount + " not match count " + notMatchCount);
                    Logger.v(TAG, data.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Counts the '=' signs in toString, so the result is the nine fields listed there.
     * enable_authenticate and authenticate_delay are not included.
     */
    public int getVarCount() {
        int count = 0;
        try {
            Pattern p = Pattern.compile("=");
            Matcher m = p.matcher(toString());
            while (m.find()) {
                count++;
            }
        } catch (Throwable e) {

        }
        return count;
    }

    @Override
    public String toString() {
        return "CloudControlTrans{" +
                "dns_cache_enable=" + dns_cache_enable +
                ", dns_cache_seconds=" + dns_cache_seconds +
                ", time_adjust_threshold=" + time_adjust_threshold +
                ", no_stats_upload=" + no_stats_upload +
                ", upload_dump=" + upload_dump +
                ", write_file_log=" + write_file_log +
                ", upload_java_crash=" + upload_java_crash +
                ", upload_c_crash=" + upload_c_crash +
                ", enable=" + enable +
                '}';
    }
}
