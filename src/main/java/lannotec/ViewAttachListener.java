/*
 * Forwards a view's window attach and detach callbacks to a ViewStateTracker as SHOW and HIDE
 * attach events, without forcing, so the tracker drops a repeated callback that leaves its flags
 * unchanged.
 */
package lannotec;

import android.view.View;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class ViewAttachListener implements View.OnAttachStateChangeListener {
    @NonNull final ViewStateTracker tracker;

    /**
     * Package-private; the listener changes only the tracker's attach bits (8 and 9).
     */
    ViewAttachListener(@NonNull ViewStateTracker tracker) {
        this.tracker = tracker;
    }

    @SuppressWarnings("ConstantConditions")
    @Override public final void onViewAttachedToWindow(@NonNull View v) {
        Intrinsics.checkNotNull(v, "v");
        tracker.applyAttachEvent(ViewStateTracker.AttachEvent.ShowEvent.SHOW, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override public final void onViewDetachedFromWindow(@NonNull View v) {
        Intrinsics.checkNotNull(v, "v");
        tracker.applyAttachEvent(ViewStateTracker.AttachEvent.HideEvent.HIDE, false);
    }
}
