/*
 * Builds a ManagerHolder for a context; ManagerSingleton delegates to a DefaultManagerProvider.
 */
package lannotec;

import android.content.Context;

public interface ManagerProvider {

    ManagerHolder createHolder(Context context);
}
