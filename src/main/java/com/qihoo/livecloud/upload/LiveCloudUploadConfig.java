/*
 * Holds the upload caller's identity fields, set once in the constructor. fields() turns them into
 * name/value pairs in a fixed order for the form; only the request id has its own getter.
 */
package com.qihoo.livecloud.upload;

/**
 * Who uploads: app key, session id, channel, app version, network, request id and device id; each
 * goes with the file as a form field.
 */
public class LiveCloudUploadConfig {
    /**
     * Final and package-visible, so classes in this package read them directly.
     */
    final String appKey;
    final String sid;
    final String channel;
    final String appVersion;
    final String net;
    final String rid;
    final String imei;

    public LiveCloudUploadConfig(String appKey, String sid, String channel, String appVersion, String net, String rid, String imei) {
        this.appKey = appKey;
        this.sid = sid;
        this.channel = channel;
        this.appVersion = appVersion;
        this.net = net;
        this.rid = rid;
        this.imei = imei;
    }

    public String getRid() {
        return rid;
    }

    /** The fields in the order they are sent. */
    public String[][] fields() {
        return new String[][]{{"appkey", appKey}, {"sid", sid}, {"channel", channel}, {"ver", appVersion},
                {"net", net}, {"rid", rid}, {"imei", imei}};
    }
}
