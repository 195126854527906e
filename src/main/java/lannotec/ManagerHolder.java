/*
 * A plain pair of a custom request manager and the context it was made for.
 */
package lannotec;

import android.content.Context;

public final class ManagerHolder {

    public CustomRequestManager manager;
    public Context context;
}
