/*
 * Maps the network-type name from the SDK utility to the plug-in's own labels.
 */
package lannotec;

import android.content.Context;

import com.qihoo.livecloud.tools.NetUtil;

public final class NetworkUtils {

    /**
     * "WIFI", "MOBILE", "NONE" without a connection, or "AUTO" for any other connected network.
     */
    public static String getNetworkType() {
        Context context = NetStateManager.getInstance().getContext();
        // The shared receiver's context is preferred; before one is set, the plug-in's Application
        // is used.
        switch (NetUtil.getNetworkTypeName(context != null ? context : PluginGlobals.application)) {
            case "none":
                return "NONE";
            case "wifi":
                return "WIFI";
            case "mobile":
                return "MOBILE";
            default:
                return "AUTO";
        }
    }
}
