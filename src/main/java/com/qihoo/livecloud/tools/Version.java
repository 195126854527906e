/*
 * Checks that the public library's native version meets a required minimum. The version is read
 * from Stats and cut at its first underscore, then compared numerically segment by segment.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

public class Version {
    private static final String TAG = "Version";

    public static final String V_2_0_0 = "2.0.0.0";
    public static final String V_2_0_1 = "2.0.1.0";
    public static final String V_2_0_2 = "2.0.2.0";
    public static final String V_2_0_3 = "2.0.3.0";

    public static final String V_2_0_7 = "2.0.7.0";

    /**
     * An empty minimum throws IllegalArgumentException, and a version below the minimum throws
     * RuntimeException.
     */
    public static void check(String minVersion) {
        if (TextUtils.isEmpty(minVersion)) {
            throw new IllegalArgumentException("must set min version");
        }
        String dep = getPubLibVersion();
        Logger.d(TAG, "min_version: " + minVersion + ", now_version: " + dep);
        // A version starting with "0.0.0" skips the check, which includes the default returned
        // when the native lookup throws UnsatisfiedLinkError.
        if (dep != null && dep.startsWith("0.0.0")) {
            return;
        }
        if (compare(dep, minVersion) < 0) {
            throw new RuntimeException("version too low, please update public library sdk version to " + minVersion);
        }
    }

    /**
     * 0（version1和version2相等）
     * 正数（version1大于version2）
     * 负数（version1小于version2）
     *
     * @param version1
     * @param version2
     * @return
     */
    public static int compare(String version1, String version2) {
        // An empty string sorts below any non-empty version.
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        }
        if (TextUtils.isEmpty(version1)) {
            return -1;
        }
        if (TextUtils.isEmpty(version2)) {
            return 1;
        }
        String vs1 = version1, vs2 = version2;
        String[] v1 = vs1.split("\\.");
        String[] v2 = vs2.split("\\.");
        for (int i = 0; i < v1.length && i < v2.length; ++i) {
            long diff = Long.parseLong(v1[i]) - Long.parseLong(v2[i]);
            if (diff != 0) {
                return (int) diff;
            }
        }
        // When the shared segments are equal, the longer version is greater: "2.0" against "2.0.0"
        // gives 2 - 3 = -1.
        return v1.length - v2.length;
    }

    public static String getPubLibVersion() {
        String dep = "0.0.0.0";
        try {
            dep = Stats.getVersion();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        int index = dep.indexOf("_");
        if (index > 0) {
            dep = dep.substring(0, index) ;
        }
        return dep;
    }
}
