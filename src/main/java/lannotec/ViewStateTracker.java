/*
 * Tracks a view as one of three states computed from an int of event bits split into three groups:
 * action (bits 0-5), attach (8-9) and view event (12-22). Each apply method replaces only its own
 * group with the new event's bits and passes the result to updateFlags. updateFlags skips flags
 * that have not changed unless forced, notifies eventListener, then calls updateState.
 * computeState tests each group against three disjoint masks built in the constructor, counting a
 * group only when its source (viewRef, fragmentId, activityId) is set. State changes reach
 * onStateChanged only while listening is true.
 */
package lannotec;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ViewStateTracker {
    @NonNull public static final Companion Companion = new Companion();

    /**
     * Immutable bit set; each event below is a singleton whose private constructor fixes its bit,
     * so events can be merged with combine and tested with &.
     */
    public static class EventMask {
        final int bits;

        public EventMask(int bits) {
            this.bits = bits;
        }

        /**
         * Returns a new mask and leaves both operands unchanged; for example MOVE (0x4) combined
         * with SHOW (0x100) gives 0x104.
         */
        @NonNull public final EventMask combine(@NonNull EventMask other) {
            Intrinsics.checkNotNull(other, "other");
            return new EventMask(bits | other.bits);
        }
    }

    /**
     * View events occupy bits 12 to 22, which applyEvent replaces as a whole, so flags holds the
     * bit of at most one view event.
     */
    public static abstract class ViewEvent extends EventMask {
        private ViewEvent(int bits) {
            super(bits);
        }

        public static final class ResumeEvent extends ViewEvent {
            @NonNull public static final ResumeEvent RESUME = new ResumeEvent();

            private ResumeEvent() {
                super(0x1 << 12);
            }
        }

        public static final class PauseEvent extends ViewEvent {
            @NonNull public static final PauseEvent PAUSE = new PauseEvent();

            private PauseEvent() {
                // 0b10 << 12 equals 1 << 13, the bit just above RESUME.
                super(0b10 << 12);
            }
        }

        public static final class StartEvent extends ViewEvent {
            @NonNull public static final StartEvent START = new StartEvent();

            private StartEvent() {
                super(0x1 << 14);
            }
        }

        public static final class StopEvent extends ViewEvent {
            @NonNull public static final StopEvent STOP = new StopEvent();

            private StopEvent() {
                super(0x1 << 15);
            }
        }

        public static final class DestroyEvent extends ViewEvent {
            @NonNull public static final DestroyEvent DESTROY = new DestroyEvent();

            private DestroyEvent() {
                super(0x1 << 16);
            }
        }

        public static final class AttachedEvent extends ViewEvent {
            @NonNull public static final AttachedEvent ATTACHED = new AttachedEvent();

            private AttachedEvent() {
                super(0x1 << 17);
            }
        }

        public static final class DetachedEvent extends ViewEvent {
            @NonNull public static final DetachedEvent DETACHED = new DetachedEvent();

            private DetachedEvent() {
                super(0x1 << 18);
            }
        }

        public static final class FocusEvent extends ViewEvent {
            @NonNull public static final FocusEvent FOCUS = new FocusEvent();

            private FocusEvent() {
                super(0x1 << 19);
            }
        }

        public static final class BlurEvent extends ViewEvent {
            @NonNull public static final BlurEvent BLUR = new BlurEvent();

            private BlurEvent() {
                super(0x1 << 20);
            }
        }

        public static final class LayoutEvent extends ViewEvent {
            @NonNull public static final LayoutEvent LAYOUT = new LayoutEvent();

            private LayoutEvent() {
                super(0x1 << 21);
            }
        }

        public static final class DrawEvent extends ViewEvent {
            @NonNull public static final DrawEvent DRAW = new DrawEvent();

            private DrawEvent() {
                // 0b10 << 21 equals 1 << 22, the top bit of the view-event group.
                super(0b10 << 21);
            }
        }
    }

    /**
     * Attach events hold bits 8 and 9, which applyAttachEvent replaces together.
     */
    public static abstract class AttachEvent extends EventMask {
        private AttachEvent(int bits) {
            super(bits);
        }

        public static final class ShowEvent extends AttachEvent {
            @NonNull public static final ShowEvent SHOW = new ShowEvent();

            private ShowEvent() {
                super(0x1 << 8);
            }
        }

        public static final class HideEvent extends AttachEvent {
            @NonNull public static final HideEvent HIDE = new HideEvent();

            private HideEvent() {
                // 0b10 << 8 is bit 9.
                super(0b10 << 8);
            }
        }
    }

    /**
     * Action events occupy bits 0 to 5, which applyAction replaces as a group.
     */
    public static abstract class ActionEvent extends EventMask {
        private ActionEvent(int bits) {
            super(bits);
        }

        public static final class PressAction extends ActionEvent {
            @NonNull public static final PressAction PRESS = new PressAction();

            private PressAction() {
                super(0x1 << 0);
            }
        }

        public static final class ReleaseAction extends ActionEvent {
            @NonNull public static final ReleaseAction RELEASE = new ReleaseAction();

            private ReleaseAction() {
                // 0b10 << 0 is bit 1.
                super(0b10 << 0);
            }
        }

        public static final class MoveAction extends ActionEvent {
            @NonNull public static final MoveAction MOVE = new MoveAction();

            private MoveAction() {
                super(0x1 << 2);
            }
        }

        public static final class ScrollAction extends ActionEvent {
            @NonNull public static final ScrollAction SCROLL = new ScrollAction();

            private ScrollAction() {
                super(0x1 << 3);
            }
        }

        public static final class FlingAction extends ActionEvent {
            @NonNull public static final FlingAction FLING = new FlingAction();

            private FlingAction() {
                super(0x1 << 4);
            }
        }

        public static final class TapAction extends ActionEvent {
            @NonNull public static final TapAction TAP = new TapAction();

            private TapAction() {
                super(0x1 << 5);
            }
        }
    }

    /**
     * States carry the values 1, 2 and 4 and are singletons, so the areEqual checks in updateState
     * compare identities.
     */
    public static abstract class ViewState {
        final int mask;

        private ViewState(int mask) {
            this.mask = mask;
        }

        public static final class IdleState extends ViewState {
            @NonNull public static final IdleState IDLE = new IdleState();

            private IdleState() {
                super(0x1 << 0);
            }
        }

        public static final class ActiveState extends ViewState {
            @NonNull public static final ActiveState ACTIVE = new ActiveState();

            private ActiveState() {
                super(0b10 << 0);
            }
        }

        public static final class FocusedState extends ViewState {
            @NonNull public static final FocusedState FOCUSED = new FocusedState();

            private FocusedState() {
                super(0x1 << 2);
            }
        }
    }

    /**
     * Last computed state; it starts as IDLE and is replaced by updateState.
     */
    public ViewState state;
    /**
     * Receives the triggering event, the old state and the new state, and is called only while
     * listening is true.
     */
    @Nullable
    public Function3<? super EventMask, ? super ViewState, ? super ViewState, Unit> onStateChanged;
    @Nullable
    private Function1<? super EventMask, Unit> eventListener;
    @Nullable View.OnAttachStateChangeListener attachListener;
    /**
     * Controls whether eventListener and onStateChanged are called; flags and state are updated
     * either way.
     */
    boolean listening;

    /**
     * Only whether this is null is read: a non-null reference makes the attach group count in the
     * state tests.
     */
    @Nullable WeakReference<View> viewRef;
    /**
     * Flag bits that mark a group as visible; 0x20104 after construction.
     */
    private int visibleMask;

    /**
     * Zero makes isAnyEnabled and isAnyFocused ignore the view-event group, and makes
     * isFullyVisible treat it as visible.
     */
    int fragmentId;
    /**
     * Flag bits that make a present group enabled; 0x80210 after construction.
     */
    private int enabledMask;

    /**
     * Zero makes the state tests ignore the action group, in the same way as fragmentId.
     */
    int activityId;
    /**
     * Flag bits that make a present group focused; 0x600020 after construction.
     */
    private int focusedMask;

    public ViewStateTracker() {
        // Masks only keep the action (bits 0-5), attach (bits 8-9) and view event (bits 12-22) bits
        visibleMask = ActionEvent.MoveAction.MOVE.combine(
            AttachEvent.ShowEvent.SHOW).combine(ViewEvent.AttachedEvent.ATTACHED).bits
                & (((1 << 6) - 1) | ((1 << 11) - 1) << 12 | (0b11 << 8));
        // After each mask is set, its bits are cleared from the other two masks, so the three
        // masks stay disjoint and any flag bit matches at most one state test.
        enabledMask &= ~visibleMask;
        focusedMask &= ~visibleMask;
        // FLING | HIDE | FOCUS = 0x10 | 0x200 | 0x80000 = 0x80210.
        enabledMask = ActionEvent.FlingAction.FLING.combine(
            AttachEvent.HideEvent.HIDE).combine(ViewEvent.FocusEvent.FOCUS).bits
                & (((1 << 6) - 1) | ((1 << 11) - 1) << 12 | (0b11 << 8));
        visibleMask &= ~enabledMask;
        focusedMask &= ~enabledMask;
        // TAP | LAYOUT | DRAW = 0x20 | 0x200000 | 0x400000 = 0x600020.
        focusedMask = ActionEvent.TapAction.TAP.combine(
            ViewEvent.LayoutEvent.LAYOUT).combine(ViewEvent.DrawEvent.DRAW).bits
                & (((1 << 6) - 1) | ((1 << 11) - 1) << 12 | (0b11 << 8));
        visibleMask &= ~focusedMask;
        enabledMask &= ~focusedMask;

        // Starts with one bit in each group, all of them visible: 0x20104, equal to visibleMask.
        flags = ActionEvent.MoveAction.MOVE.combine(AttachEvent.ShowEvent.SHOW).combine(
            ViewEvent.AttachedEvent.ATTACHED).bits;
        state = ViewState.IdleState.IDLE;
    }

    private int flags;

    /**
     * The early return silences identical repeated events, and force bypasses only that check.
     * updateState is always called with force false, so onStateChanged still fires only when the
     * state really changes.
     */
    private void updateFlags(int flags, @NonNull EventMask mask, boolean force) {
        if (flags == this.flags && !force)
            return;
        this.flags = flags;
        if (listening && eventListener != null)
            eventListener.invoke(mask);
        updateState(mask, false);
    }

    /**
     * Static shortcuts that apply an event without forcing it.
     */
    public static void dispatchAction(ViewStateTracker tracker, ActionEvent event) {
        tracker.applyAction(event, false);
    }

    public static void dispatchEvent(ViewStateTracker tracker, ViewEvent event) {
        tracker.applyEvent(event, false);
    }

    /**
     * True when the group selected by mask holds a bit that visibleMask contains.
     */
    private boolean isVisibleFlag(int mask) {
        return (flags & visibleMask & mask) != 0;
    }

    /**
     * A group counts as visible when its source is absent (viewRef null, or fragmentId or
     * activityId 0) or when its current bit lies in visibleMask. All three groups must agree.
     */
    private boolean isFullyVisible() {
        // The non-short-circuit & evaluates all three terms; with no sources set the result is
        // true, so a fresh tracker computes IDLE.
        return (viewRef == null || isVisibleFlag(0b11 << 8)) & (fragmentId == 0
            || isVisibleFlag(((1 << 11) - 1) << 12)) & (activityId == 0
                || isVisibleFlag((1 << 6) - 1));
    }

    private boolean isEnabledFlag(int mask) {
        return (flags & enabledMask & mask) != 0;
    }

    /**
     * Unlike isFullyVisible, an absent source never counts here, and one present group whose bit
     * is in enabledMask is enough. Example: with fragmentId nonzero, applying FOCUS puts 0x80000
     * in flags, which lies in enabledMask, so the tracker becomes ACTIVE.
     */
    private boolean isAnyEnabled() {
        return (viewRef != null && isEnabledFlag(0b11 << 8)) | (fragmentId != 0
            && isEnabledFlag(((1 << 11) - 1) << 12)) | (activityId != 0
                && isEnabledFlag((1 << 6) - 1));
    }

    private boolean isFocusedFlag(int mask) {
        return (flags & focusedMask & mask) != 0;
    }

    /**
     * Uses the same rule as isAnyEnabled, but against focusedMask: for example, LAYOUT or DRAW
     * with a present fragment, or TAP with a present activity.
     */
    private boolean isAnyFocused() {
        return (viewRef != null && isFocusedFlag(0b11 << 8)) | (fragmentId != 0
            && isFocusedFlag(((1 << 11) - 1) << 12)) | (activityId != 0
                && isFocusedFlag((1 << 6) - 1));
    }

    /**
     * Priority is FOCUSED, then ACTIVE, then IDLE; when none applies, the current state is kept
     * rather than reset. Example: after TAP with activityId nonzero, flags = 0x20 | 0x100 |
     * 0x20000, and bit 5 lies in focusedMask, so the result is FOCUSED.
     */
    final ViewState computeState() {
        return isAnyFocused() ? ViewState.FocusedState.FOCUSED : isAnyEnabled()
            ? ViewState.ActiveState.ACTIVE : isFullyVisible() ? ViewState.IdleState.IDLE : state;
    }

    /**
     * Replaces only the action bits. Example: from 0x20104, PRESS gives 0x20100 | 0x1 = 0x20101; a
     * second PRESS leaves flags unchanged, so updateFlags returns early unless force is set.
     */
    public final void applyAction(@NonNull ActionEvent event, boolean force) {
        Intrinsics.checkNotNull(event, "event");
        updateFlags(flags & ~((1 << 6) - 1) | event.bits & ((1 << 6) - 1), event, force);
    }

    /**
     * The state is stored even when listening is false, but the callback and the registry call run
     * only while listening. oldState is captured before the overwrite, so the callback receives
     * the previous state.
     */
    final void updateState(EventMask event, boolean force) {
        ViewState newState = computeState();
        ViewState oldState = state;
        // force re-runs the assignment and the callback even when the state is unchanged;
        // updateFlags never passes true.
        if (!Intrinsics.areEqual(newState, state) || force) {
            state = newState;
            if (listening) {
                Function3<? super EventMask, ? super ViewState, ? super ViewState, Unit> callback = onStateChanged;
                if (callback != null)
                    callback.invoke(event, oldState, newState);
                // Entering FOCUSED while listening passes this tracker to
                // ActivityLifecycleRegistry.INSTANCE.unregister.
                if (Intrinsics.areEqual(newState, ViewState.FocusedState.FOCUSED))
                    ActivityLifecycleRegistry.INSTANCE.unregister(this);
            }
        }
    }

    /**
     * Replaces bits 12 to 22. Example: from 0x20104, FOCUS gives 0x104 | 0x80000 = 0x80104.
     */
    public final void applyEvent(@NonNull ViewEvent event, boolean force) {
        Intrinsics.checkNotNull(event, "event");
        updateFlags(flags & ~(((1 << 11) - 1) << 12)
            | event.bits & (((1 << 11) - 1) << 12), event, force);
    }

    /**
     * Replaces bits 8 and 9; ViewAttachListener calls this. Example: HIDE turns 0x20104 into
     * 0x20004 | 0x200 = 0x20204.
     */
    final void applyAttachEvent(@NonNull AttachEvent attachEvent, boolean force) {
        updateFlags(flags & ~(0b11 << 8)
            | attachEvent.bits & (0b11 << 8), attachEvent, force);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
