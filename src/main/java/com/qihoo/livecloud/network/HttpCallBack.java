/*
 * Callbacks of LCHttpPost, all made on its worker thread.
 */
package com.qihoo.livecloud.network;

public interface HttpCallBack {
    void onFailed(int errCode, String errMessage);

    void onProgressAdd(int value);

    void onSuccess(String result);
}
