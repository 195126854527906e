/*
 * The isFile check comes first, so a directory or a missing path returns false without any delete
 * attempt.
 */
package com.qihoo.livecloud.utils;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes one file; false for an empty path or a file that could not be deleted.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
