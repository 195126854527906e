package lannotec;

import android.content.Context;
import android.widget.Toast;

/**
 * Runnable form of show that can be posted to a handler. It always uses Toast.LENGTH_SHORT and
 * never forces the popup.
 */
public final class ShowToastTask implements Runnable {
    final ToastUtils toastUtils;
    final Context context;
    final String message;
    final int duration;
    final boolean forcePopup;

    public ShowToastTask(ToastUtils instance, Context ctx, String msg) {
        toastUtils = instance;
        context = ctx;
        message = msg;
        duration = Toast.LENGTH_SHORT;
        forcePopup = false;
    }

    @Override
    public final void run() {
        this.toastUtils.show(context, message, duration, forcePopup);
    }
}
