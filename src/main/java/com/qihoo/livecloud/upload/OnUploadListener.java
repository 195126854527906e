/*
 * Upload progress, by block and by byte, ending in either success with a URL or failure.
 */
package com.qihoo.livecloud.upload;

import com.qihoo.livecloud.upload.utils.UploadError;

public interface OnUploadListener {
    void onBlockProgress(int uploadedBlockNum, int totalBlockNum);

    void onSuccess(String url);

    void onFailed(UploadError error);

    void onProgress(long current, long total);
}
