/*
 * Percent-encodes one value as UTF-8 form data, never returning null.
 */
package com.qihoo.livecloud.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlSafeEncode {

    /**
     * Percent-encodes a value for a URL query or form; null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+", not "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected in practice.
            return "";
        }
    }
}
