package lannotec;

import android.content.Context;

/**
 * Runnable form of show that can be posted to a handler. It always uses duration 0 and never
 * forces the popup.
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
        duration = 0;
        forcePopup = false;
    }

    @Override
    public final void run() {
        ToastUtils tmp = this.toastUtils;
        tmp.show(context, message, duration, forcePopup);
    }
}
