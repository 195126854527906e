/*
 * Receives, for a URL, the bytes read against the total, a done flag and a GlideException
 * parameter.
 */
package lannotec;

import com.bumptech.glide.load.engine.GlideException;

public interface ProgressListener {

    void onProgress(String url, long bytesRead, long totalBytes, boolean isDone,
                    GlideException exception);
}
