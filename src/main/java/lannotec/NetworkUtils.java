package lannotec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /**
     * "WIFI", "MOBILE", "NONE" without a connection, or "AUTO" for any other connected network.
     */
    public static String getNetworkType() {
        Context context = NetStateManager.getInstance().getContext();
        if (context == null) {
            context = PluginGlobals.application;
        }
        if (context == null) {
            return "NONE";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "AUTO";
    }
}
