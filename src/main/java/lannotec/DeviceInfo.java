/*
 * Supplies device identifiers: a cached host UUID, and a serial number read from the ro.serialno
 * system property with Build.getSerial as a fallback.
 */
package lannotec;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.browser.Common;

import java.lang.reflect.Method;

public final class DeviceInfo {

    private static String uuid;

    public static String getUuid() {
        // Queries the host again whenever the cache is null or empty, so an empty UUID is never
        // kept.
        if (TextUtils.isEmpty(uuid))
            uuid = Common.getHost().getUUID();
        return uuid;
    }

    public static synchronized String getSerialNumber() {
        String serial = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            if (systemProperties != null) {
                Method get = systemProperties.getMethod("get", String.class, String.class);
                if (get != null) {
                    // Failures here are swallowed, so the Build.getSerial fallback below still
                    // runs.
                    serial = (String)get.invoke(systemProperties, "ro.serialno", "");
                }
            }
        } catch (Exception e) {
        }

        if (serial == null || serial.isEmpty()) {
            serial = readSerial();
        }

        return serial != null? serial : "";
    }

    @SuppressLint("MissingPermission")
    private static String readSerial() {
        String serial = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any Throwable, such as a missing permission, leaves the empty string, and below API
            // 26 no call is made.
            try { serial = Build.getSerial(); } catch (Throwable t) {
            }
        }
        return serial;
    }
}
