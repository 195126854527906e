/*
 * Holds the form fields and joins them into an a=1&b=2 style body, which LCHttpPost reads through
 * the package-private toFormBody.
 */
package com.qihoo.livecloud.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The form fields of a POST; the values are sent as given, already URL-encoded.
 */
public class LiveCloudHttpParam {
    private Map<String, String> postParameter = new HashMap<>();

    public void setPostParameter(HashMap<String, String> postParameter) {
        // The map is kept, not copied, so later changes to it appear in the body; null resets to
        // an empty map, which yields an empty body.
        this.postParameter = postParameter == null ? new HashMap<String, String>() : postParameter;
    }

    String toFormBody() {
        StringBuilder body = new StringBuilder();
        // Field order follows HashMap iteration, not insertion order.
        for (Map.Entry<String, String> entry : postParameter.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value becomes key= with nothing after it.
            body.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return body.toString();
    }
}
