/*
 * Supplies server addresses for the video SDK; it currently returns none.
 */
package lannotec;

import com.qihoo.livecloud.sdk.QHVCServerAddress;

public final class ServerAddressProvider {
    /** The SDK's server addresses; null keeps the SDK's own. */
    public static QHVCServerAddress getServerAddress() {
        return null;
    }
}
