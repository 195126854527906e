/*
 * A plain mutable bean carrying one session's identifiers as strings, each with a getter and
 * setter. Nothing is checked or derived: every field starts null and stays null until set, and the
 * setters accept any value, null included.
 */
package com.qihoo.livecloud.tools;

/**
 * The identifiers of one play session: channel, user, version, business, session, machine,
 * network, stream name and its signature with time stamp.
 */
public class LiveCloudConfig {
    /**
     * Kept as given; the class does no encoding or trimming, so any escaping a URL needs must
     * happen where the value is used.
     */
    private String cid;
    private String uid;
    private String ver;
    private String bid;
    private String sid;
    private String mid;
    private String net;
    private String sn;
    /**
     * sign and ts are stored independently; nothing here keeps the signature matching its time
     * stamp, so callers must set them together.
     */
    private String sign;
    private String ts;

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getVer() { return ver; }
    public void setVer(String ver) { this.ver = ver; }
    public String getBid() { return bid; }
    public void setBid(String bid) { this.bid = bid; }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getNet() { return net; }
    public void setNet(String net) { this.net = net; }
    public String getSn() { return sn; }
    public void setSn(String sn) { this.sn = sn; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public String getTs() { return ts; }
    public void setTs(String ts) { this.ts = ts; }
}
