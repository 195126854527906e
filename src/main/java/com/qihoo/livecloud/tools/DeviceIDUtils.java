/*
 * Looks up a device identifier, preferring the telephony IMEI and falling back to the Android ID.
 * Every failure is swallowed, so callers always get a non-null string.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceIDUtils {

    /**
     * The device IMEI; where it cannot be read (no permission, API 29+, no phone) the Android ID,
     * else "".
     */
    public static String getIMEI2(Context context) {
        if (context == null) {
            return "";
        }
        // Throwable is caught because getDeviceId can throw a SecurityException without
        // permission, or fail on newer platforms.
        String id = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                id = manager.getDeviceId();
            }
        } catch (Throwable t) {
            id = null;
        }
        // Both null and an empty IMEI fall back to the Android ID.
        if (TextUtils.isEmpty(id)) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable t) {
                id = null;
            }
        }
        // Callers never have to handle null.
        return id == null ? "" : id;
    }
}
