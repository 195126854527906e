/*
 * Walks a file tree depth first, writing each regular file as one entry into a ZipOutputStream
 * that the caller opens and closes. Directories only extend the entry path, so an empty directory
 * leaves no entry.
 */
package com.qihoo.livecloud.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Adds src to the zip under rootPath; a directory is added with everything below it.
     */
    public static void zipFile(File src, ZipOutputStream zos, String rootPath) throws IOException {
        // rootPath is prefixed as given: with rootPath "" a directory logs holding a.txt gives the
        // entry logs/a.txt.
        String name = rootPath + src.getName();
        if (src.isDirectory()) {
            // listFiles returns null for an unreadable directory, which is then skipped without
            // error.
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(child, zos, name + "/");
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(src)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
            }
        }
        zos.closeEntry();
    }
}
