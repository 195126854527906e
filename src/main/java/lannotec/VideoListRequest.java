/*
 * Builds the video list request URL from a fixed endpoint plus the host's m2 and the device UUID
 * as query parameters, and exposes the host's common server parameters.
 */
package lannotec;

import android.text.TextUtils;

import com.qihoo.browser.Common;

import java.util.Map;

public final class VideoListRequest extends RequestBase {
    private String word;

    public VideoListRequest(String word) {
        this.word = word;
    }

    public static Map<String, String> getServerParameters() {
        return Common.getServerParameters().a();
    }

    public final String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://gw.freevideo-api.example/v/video/list");
        builder.append("?m2=" + Common.getHost().getM2());
        builder.append("&uuid=" + DeviceInfo.getUuid());
        if (!TextUtils.isEmpty(word)) {
            // word is appended verbatim after '&', so callers pass an already formed key=value
            // string.
            builder.append("&" + word);
        }
        return builder.toString();
    }
}
