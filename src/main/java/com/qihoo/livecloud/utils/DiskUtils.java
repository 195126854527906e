/*
 * A new StatFs is built on each call, so the figure is current; an invalid path makes StatFs throw
 * IllegalArgumentException.
 */
package com.qihoo.livecloud.utils;

import android.os.StatFs;

public class DiskUtils {

    /**
     * Bytes free for the app on the file system that holds path.
     */
    public static long getFreeSpaces(String path) {
        return new StatFs(path).getAvailableBytes();
    }
}
