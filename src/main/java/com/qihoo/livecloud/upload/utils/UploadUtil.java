/*
 * Builds the tokens LiveCloudUploadManager reads. Both public methods call token and differ only
 * in blocks; 0 there makes the manager take the single-request form upload. The policy captures
 * the file's name, length and MD5 at the moment the token is made.
 */
package com.qihoo.livecloud.upload.utils;

import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.URLSafeBase64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Upload tokens: "ak:sign:policy", where policy is the URL-safe Base64 of a JSON description of
 * the upload (bucket, file name, size, md5, blocks, deadline) and sign is MD5(policy + sk).
 */
public class UploadUtil {
    /**
     * Lifetime added to the current time in seconds: a token made at second 1000000 carries
     * deadline 1003600.
     */
    private static final long VALID_SECONDS = 3600;

    public static String getFormToken(File file, String bucket, String ak, String sk) {
        return token(file, bucket, 0, ak, sk);
    }

    public static String getBlockToken(File file, String bucket, int blocks, String ak, String sk) {
        return token(file, bucket, blocks, ak, sk);
    }

    private static String token(File file, String bucket, int blocks, String ak, String sk) {
        JSONObject policy = new JSONObject();
        try {
            policy.put("bucket", bucket);
            policy.put("file", file.getName());
            policy.put("size", file.length());
            policy.put("md5", MD5.encryptMD5(file));
            policy.put("blocks", blocks);
            policy.put("deadline", System.currentTimeMillis() / 1000 + VALID_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String encoded = URLSafeBase64.encodeToString(policy.toString());
        // A null ak or sk counts as empty text. The signature is the MD5 of the encoded policy
        // followed by sk.
        return (ak == null ? "" : ak) + ":" + MD5.encryptMD5(encoded + (sk == null ? "" : sk)) + ":" + encoded;
    }
}
