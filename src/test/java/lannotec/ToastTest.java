/*
 * Checks when ToastUtils shows a system toast and when it shows its own popup. A toast posted to
 * the main handler is a system toast, while a forced or notification-blocked one is a popup that
 * holds the text. A context that is not an Activity falls back to a system toast.
 */
package lannotec;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qh.mse.freevideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

    @Test
    public void toastIsTheSystemsUnlessNotificationsAreOffOrThePopupIsForced() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtils toasts = ToastUtils.getInstance();
        // The task is posted to the utility's main handler, so the looper must be idled before its
        // toast can be seen.
        toasts.mainHandler.post(new ShowToastTask(toasts, activity, "posted"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("posted", ShadowToast.getTextOfLatestToast());

        toasts.show(activity, "forced", 1, true);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("forced", ((TextView) popup.getContentView().findViewById(R.id.message)).getText().toString());
        // Duration 1 with the popup forced; 3600 ms is just past the 3.5 s that the message gives
        // for a long popup.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertFalse("a long popup goes after 3.5 s", popup.isShowing());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        toasts.show(activity, "quiet", 0, false);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("quiet", ((TextView) popup.getContentView().findViewById(R.id.message)).getText().toString());
        // The latest system toast is still the first one, so the blocked case showed no system
        // toast.
        assertEquals("posted", ShadowToast.getTextOfLatestToast());
        // Without an Activity the popup cannot be placed, so a plain system toast stands in.
        toasts.show(activity.getApplicationContext(), "fallback", 0, false);
        assertEquals("fallback", ShadowToast.getTextOfLatestToast());
    }
}
