/*
 * Shows short messages either as a system Toast with a custom layout or, when notifications are
 * disabled or a popup is forced, as a PopupWindow anchored to an Activity's decor view. The popup
 * is removed by a delayed task on the singleton's main-thread handler. The Toast and its text view
 * live in static fields: on API 27 and below one toast is reused, and on API 25 to 27 its internal
 * handler is wrapped by SafeHandler. SafeHandler clears the cached toast when a dispatch throws,
 * so the next call rebuilds it. Any exception in show falls back to a plain Toast.makeText.
 */
package lannotec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.mse.freevideo.R;

import java.lang.reflect.Field;

public class ToastUtils {
    /**
     * Volatile, together with the double-checked lock in getInstance, lets other threads see a
     * fully built instance.
     */
    private static volatile ToastUtils instance;
    /**
     * Bound to the main looper, so dismiss tasks posted by ToastPopup run on the UI thread
     * whatever thread calls show.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean dimmed;

    private ToastUtils() {}

    public static final ToastUtils getInstance() {
        if (instance == null) {
            synchronized (ToastUtils.class) {
                if (instance == null) {
                    instance = new ToastUtils();
                }
            }
        }
        return instance;
    }

    private static Toast toast;
    private static TextView messageView;
    private static void prepareToast(Context context) {
        // On API 27 and below the toast is built only while the static field is null and is then
        // reused; on newer APIs every call builds a new toast and replaces both static fields.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            if (toast == null) {
                createToast(context);
                // The hook runs only on API 25 to 27, and only when a toast is first built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    hookToast(toast);
                }
            }
        } else {
            createToast(context);
        }
    }

    // Replaces the toast's internal handler with one that swallows dispatch exceptions
    private static void hookToast(Toast toast)
    {
        // The reflected fields are looked up once and cached. If a lookup fails, the get or set
        // below throws, that is swallowed, and the toast keeps its own handler.
        if (tnField == null) {
            try {
                tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                handlerField = tnField.getType().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
            } catch (Exception ignored) {}
        }
        try {
            //noinspection ConstantConditions
            Object tn = tnField.get(toast);
            //noinspection ConstantConditions
            Handler handler = (Handler) handlerField.get(tn);
            //noinspection ConstantConditions
            handlerField.set(tn, new SafeHandler(handler));
        } catch (Exception ignored) {}
    }

    private static void createToast(Context context) {
        // The toast sits in a static field, so it is built from the application context rather
        // than the caller's.
        Context appContext = context.getApplicationContext();
        toast = new Toast(appContext);
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_layout, null);
        toast.setView(view);
        // This is the TextView that Toast.setText fills, found by the platform message id, so the
        // layout must contain it.
        messageView = view.findViewById(android.R.id.message);
    }

    private static Field tnField;
    private static Field handlerField;

    private ToastPopup createPopup(Context context) {
        return new ToastPopup(context);
    }

    public final void show(Context context, String message, int duration, boolean forcePopup) {
        if (context == null) {
            return;
        }
        try {
            boolean notificationsEnabled = true;
            // Below KITKAT, notifications are treated as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                notificationsEnabled = NotificationUtils.areNotificationsEnabled(context);
            }
            if (notificationsEnabled && !forcePopup) {
                prepareToast(context);
                toast.setText(message);
                toast.setDuration(duration);
                toast.setGravity(Gravity.BOTTOM, 0, ScreenUtils.dpToPx(context, 88f));

                if (dimmed) {
                    messageView.setAlpha(0.5F);
                } else {
                    messageView.setAlpha(1.0F);
                }

                toast.show();

                // The line count is only known after layout, hence the post. Text longer than two
                // lines wraps its content; otherwise the height is fixed at 44dp.
                messageView.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (messageView.getLineCount() > 2) {
                            ViewGroup.LayoutParams layoutParams = messageView.getLayoutParams();
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            messageView.setLayoutParams(layoutParams);
                        } else {
                            messageView.setHeight(ScreenUtils.dpToPx(context, 44.0F));
                        }
                    }
                });
            } else {
                Context popupContext;
                // ToastPopup casts its context to Activity, so a non-Activity context there throws
                // ClassCastException, which lands in the catch below.
                if (!(context instanceof Activity)) {
                    popupContext = AppContext.getContext();
                } else {
                    popupContext = context;
                }
                if (popupContext != null) {
                    int durationMs;
                    // Toast.LENGTH_SHORT maps to 2000 ms. Any other value maps to 3500 ms.
                    if (duration == Toast.LENGTH_SHORT) {
                        durationMs = 2000;
                    } else {
                        durationMs = 3500;
                    }
                    ToastPopup popup = createPopup(popupContext).withMessage(message);
                    // This overrides the 3000 ms default, so popups from show last 2000 or 3500
                    // ms.
                    popup.durationMs = durationMs;
                    popup.display();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), message, duration).show();
        }
    }

    /**
     * An inner, non-static class, so it reads the outer dimmed flag and mainHandler.
     */
    public final class ToastPopup extends PopupWindow {
        private Context context;
        private final View anchorView;
        private LayoutInflater inflater;
        private TextView messageView;
        int durationMs = 3000;

        public ToastPopup(Context context) {
            super(context);
            this.context = context;

            //noinspection ConstantConditions
            anchorView = ((Activity)context).getWindow().getDecorView();

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.toast_click, null);
            setContentView(view);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            messageView = view.findViewById(R.id.message);
            if (dimmed) {
                messageView.setAlpha(0.5F);
            } else {
                messageView.setAlpha(1.0F);
            }
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * The text is set after the post is queued, and the post runs only after layout, so the
         * line count reflects the new text. Unlike the toast path, short text gets no fixed 44dp
         * height.
         */
        public final ToastPopup withMessage(String message) {
            messageView.post(new Runnable() {
                @Override
                public final void run() {
                    if (messageView.getLineCount() > 2) {
                        ViewGroup.LayoutParams layoutParams = messageView.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        messageView.setLayoutParams(layoutParams);
                    }
                }
            });

            messageView.setText(message);
            return this;
        }

        public final void display() {
            try {
                View view = getContentView();
                // The popup is lifted above the navigation bar when there is one; with a 126 px
                // bar and 88dp = 264 px, y becomes 390 px above the bottom.
                int y = NavBarUtils.hasNavBar(((Activity) context).getWindow(), context) ? NavBarUtils.getNavBarHeight(context) : 0;
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                showAtLocation(anchorView, Gravity.BOTTOM, 0, y + ScreenUtils.dpToPx(context, 88f));
                // Each popup schedules its own dismiss task; if showAtLocation throws, none is
                // scheduled.
                mainHandler.postDelayed(dismissTask, durationMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Runnable dismissTask = new Runnable() {
            @Override
            public final void run() {
                try {
                    // The isShowing check skips a popup that was already dismissed.
                    if (isShowing()) {
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's looper; on a thread
     * without one it throws, which hookToast swallows.
     */
    public static final class SafeHandler extends Handler {
        private Handler target;

        public SafeHandler(Handler handler) {
            target = handler;
        }

        @Override
        public final void dispatchMessage(Message message) {
            try {
                // Runnable callbacks are run here directly; other messages reach handleMessage
                // below. Any exception clears the static toast so prepareToast builds a new one
                // next time.
                super.dispatchMessage(message);
            } catch (Exception ignored) {
                toast = null;
            }
        }

        @Override
        public final void handleMessage(Message message) {
            // Forwards plain messages to the toast's original handler.
            target.handleMessage(message);
        }
    }
}
