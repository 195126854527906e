/*
 * Computes MD5 digests of a string or a file and renders them as lower-case hex. Both paths share
 * newDigest and toHex. The file path streams 8 KB chunks, so large zips are never held in memory;
 * that digest is what the plug-in installer compares against the description's md5.
 */
package com.qihoo.livecloud.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters; "" when the input cannot be read.
 */
public class MD5 {

    public static String encryptMD5(String text) {
        if (text == null) {
            return "";
        }
        MessageDigest digest = newDigest();
        // Encoding as UTF-8 gives the same digest for the same text on every device, whatever its
        // default charset.
        digest.update(text.getBytes(Charset.forName("UTF-8")));
        return toHex(digest.digest());
    }

    public static String encryptMD5(File file) {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A read error discards the partial digest and returns "", which no real digest
            // equals.
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits of negative bytes: 0x0a gives "0a" and -1 (0xff) gives
            // "ff", so every byte yields exactly two digits.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
