/*
 * Encodes and decodes URL-safe Base64 through android.util.Base64. Both directions use the same
 * flags, so anything encoded here decodes here.
 */
package com.qihoo.livecloud.tools;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * URL-safe Base64 without line breaks, the form the cloud config is cached in.
 */
public class URLSafeBase64 {
    /**
     * URL_SAFE uses "-" and "_" in place of "+" and "/", and NO_WRAP leaves out line breaks.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    /**
     * Null on null or malformed input.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, FLAGS);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Unlike decode, null gives "" rather than null.
     */
    public static String encodeToString(String utf8Text) {
        if (utf8Text == null) {
            return "";
        }
        return Base64.encodeToString(utf8Text.getBytes(Charset.forName("UTF-8")), FLAGS);
    }
}
