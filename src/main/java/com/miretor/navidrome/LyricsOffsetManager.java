/*
 * Manages the lyrics timing offset that updateLyricsDisplay subtracts from the playback position.
 * A preview phase sets lyricsPreviewActive, so effectiveLyricsOffsetMs returns
 * lyricsPreviewOffsetMs; both the wheel overlay and the drag on the lyrics feed new values through
 * previewLyricsOffsetMs. Confirming commits through setLyricsOffsetMs, which persists the value
 * under a per-song key, while cancelling restores the saved lyricsOffsetMs. Every stored value
 * passes clampLyricsOffset, so it stays within ±30 s in 250 ms steps.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.Locale;

final class LyricsOffsetManager {
    /**
     * The overlay starts hidden, and a tap on it outside the wheel cancels without saving. Wheel
     * drags become previews and lifting the finger on the wheel saves.
     */
    static void buildLyricsAdjustmentOverlay(final MainActivity activity) {
        activity.lyricsAdjustmentOverlay = new FrameLayout(activity);
        activity.lyricsAdjustmentOverlay.setVisibility(View.GONE);
        activity.lyricsAdjustmentOverlay.setClickable(true);
        activity.lyricsAdjustmentOverlay.setFocusable(true);
        activity.lyricsAdjustmentOverlay.setOnClickListener(v -> hideLyricsOffsetOverlay(activity, false));

        activity.lyricsOffsetWheelView = new LyricsOffsetWheelView(activity);
        activity.lyricsOffsetWheelView.setOnOffsetChangeListener(new LyricsOffsetWheelView.OnOffsetChangeListener() {
            @Override public void onOffsetChanged(long offsetMs, boolean fromUser) { previewLyricsOffsetMs(activity, offsetMs); }
            @Override public void onOffsetConfirmed(long offsetMs) { hideLyricsOffsetOverlay(activity, true); }
        });
        activity.lyricsAdjustmentOverlay.addView(activity.lyricsOffsetWheelView, new FrameLayout.LayoutParams(activity.dp(48), activity.dp(170), Gravity.CENTER));
    }

    static void showLyricsOffsetOverlay(MainActivity activity, boolean rightSide, long startOffsetMs) {
        // The overlay is built lazily on first use.
        if (activity.lyricsAdjustmentOverlay == null || activity.lyricsOffsetWheelView == null) buildLyricsAdjustmentOverlay(activity);
        activity.lyricsPreviewActive = true;
        // The preview starts from the clamped start offset, and the wheel is moved to that same
        // value.
        activity.lyricsPreviewOffsetMs = clampLyricsOffset(startOffsetMs);
        if (activity.lyricsOffsetWheelView != null) activity.lyricsOffsetWheelView.setOffsetMs(activity.lyricsPreviewOffsetMs);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.dp(48), activity.dp(170));
        // Places the wheel against the requested side edge, centred vertically, replacing the
        // centred params from buildLyricsAdjustmentOverlay.
        params.gravity = (rightSide ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        params.leftMargin = params.rightMargin = activity.dp(0);
        if (activity.lyricsOffsetWheelView != null) activity.lyricsOffsetWheelView.setLayoutParams(params);
        if (activity.lyricsAdjustmentOverlay != null) {
            activity.lyricsAdjustmentOverlay.setVisibility(View.VISIBLE);
            activity.lyricsAdjustmentOverlay.bringToFront();
            activity.lyricsAdjustmentOverlay.setOnClickListener(v -> hideLyricsOffsetOverlay(activity, false));
        }
        // Refreshing right away makes the lyrics follow the preview offset even before any drag.
        activity.updateLyricsStatusText();
        activity.updateLyricsDisplay();
    }

    static void hideLyricsOffsetOverlay(MainActivity activity, boolean save) {
        // Saving commits the preview value, which also ends the preview; cancelling puts the
        // preview back to the saved offset. Both paths end the gesture and hide the overlay.
        if (save) {
            activity.lyricsOffsetGestureActive = false;
            commitLyricsOffsetMs(activity, activity.lyricsPreviewOffsetMs);
        } else {
            activity.lyricsPreviewActive = false;
            activity.lyricsPreviewOffsetMs = activity.lyricsOffsetMs;
            activity.lyricsOffsetGestureActive = false;
            activity.updateLyricsStatusText();
            activity.updateLyricsDisplay();
        }
        if (activity.lyricsAdjustmentOverlay != null) activity.lyricsAdjustmentOverlay.setVisibility(View.GONE);
    }

    /**
     * Pushing the value into the wheel is what moves the wheel, because the wheel's own drag only
     * reports values through its listener.
     */
    static void previewLyricsOffsetMs(MainActivity activity, long offsetMs) {
        activity.lyricsPreviewActive = true;
        activity.lyricsPreviewOffsetMs = clampLyricsOffset(offsetMs);
        if (activity.lyricsOffsetWheelView != null) activity.lyricsOffsetWheelView.setOffsetMs(activity.lyricsPreviewOffsetMs);
        // The haptic tick fires only during a drag on the lyrics and only when the snapped value
        // changes, so there is one tick per 250 ms step.
        if (activity.lyricsOffsetGestureActive && activity.lyricsPreviewOffsetMs != activity.lyricsOffsetLastTickMs) {
            activity.lyricsOffsetLastTickMs = activity.lyricsPreviewOffsetMs;
            performTickHaptic(activity);
        }
        activity.updateLyricsStatusText();
        activity.updateLyricsDisplay();
    }

    /**
     * On API 26 and later with a vibrator, plays a 12 ms one-shot; otherwise falls back to a
     * CLOCK_TICK haptic on the wheel, or on appRoot if the wheel is absent.
     */
    static void performTickHaptic(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(12L, VibrationEffect.DEFAULT_AMPLITUDE));
                return;
            }
        }
        if (activity.lyricsOffsetWheelView != null) activity.lyricsOffsetWheelView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        else if (activity.appRoot != null) activity.appRoot.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    static void commitLyricsOffsetMs(MainActivity activity, long offsetMs) {
        activity.lyricsPreviewActive = false;
        setLyricsOffsetMs(activity, offsetMs);
    }

    // Clamp to ±30 s and snap to 250 ms steps
    static long clampLyricsOffset(long offsetMs) {
        long clamped = Math.max(-30000L, Math.min(30000L, offsetMs));
        // Rounds to the nearest 250 ms: 10,130 / 250 = 40.52 → 41 → 10,250, and -125 gives -0.5,
        // which Math.round takes to 0. Because 30,000 is a multiple of 250, the snapped value
        // stays in range.
        return Math.round(clamped / 250.0f) * 250L;
    }

    static long effectiveLyricsOffsetMs(MainActivity activity) {
        // Lets every reader see the preview value while an adjustment is in progress.
        return activity.lyricsPreviewActive ? activity.lyricsPreviewOffsetMs : activity.lyricsOffsetMs;
    }

    static View.OnTouchListener createLyricsAdjustmentTouchListener(final MainActivity activity) {
        // The touch slop and long-press timeout are read once, when the listener is created.
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        return new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // While a long press is pending or an offset drag is running, the parent is
                // stopped from taking the touch stream, so a scroll does not steal the gesture.
                if (activity.lyricsLongPressPending || activity.lyricsOffsetGestureActive) v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        activity.lyricsTouchTarget = v;
                        activity.lyricsTouchDownX = event.getX();
                        activity.lyricsTouchDownY = event.getY();
                        activity.lyricsLongPressPending = true;
                        activity.lyricsOffsetGestureActive = false;
                        // Removing before posting keeps at most one pending long-press callback.
                        activity.main.removeCallbacks(activity.lyricsLongPressRunnable);
                        activity.main.postDelayed(activity.lyricsLongPressRunnable, longPressTimeout);
                        // Returning false leaves the down event to the view's own handling, so
                        // taps and scrolling still work.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (activity.lyricsOffsetGestureActive) {
                            // Dragging up increases the offset, 14 ms per pixel
                            float dyFromDown = event.getY() - activity.lyricsOffsetGestureStartY;
                            // For example, with a base of 0, dragging up 50 px gives dy -50 and a
                            // target of 700, which the preview snaps to 750.
                            long target = activity.lyricsOffsetGestureBaseMs - Math.round(dyFromDown * 14f);
                            previewLyricsOffsetMs(activity, target);
                            return true;
                        } else if (activity.lyricsLongPressPending) {
                            float dx = Math.abs(event.getX() - activity.lyricsTouchDownX);
                            float dy = Math.abs(event.getY() - activity.lyricsTouchDownY);
                            // Moving farther than the touch slop before the timeout cancels the
                            // long press, so a normal scroll never starts an adjustment.
                            if (dx > touchSlop || dy > touchSlop) {
                                activity.lyricsLongPressPending = false;
                                activity.main.removeCallbacks(activity.lyricsLongPressRunnable);
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (activity.lyricsOffsetGestureActive) {
                            activity.lyricsOffsetGestureActive = false;
                            activity.lyricsLongPressPending = false;
                            activity.main.removeCallbacks(activity.lyricsLongPressRunnable);
                            // Resetting the last tick value means the first step of the next drag
                            // always ticks.
                            activity.lyricsOffsetLastTickMs = Long.MIN_VALUE;
                            // Lifting the finger saves the previewed offset; a cancelled gesture
                            // reverts it.
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) hideLyricsOffsetOverlay(activity, true);
                            else hideLyricsOffsetOverlay(activity, false);
                            return true;
                        } else {
                            activity.lyricsLongPressPending = false;
                            activity.main.removeCallbacks(activity.lyricsLongPressRunnable);
                            return false;
                        }
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * The offset is clamped, the preview ends, and both fields are set to the same value so that
     * effectiveLyricsOffsetMs agrees whichever branch it takes.
     */
    static void setLyricsOffsetMs(MainActivity activity, long offsetMs) {
        activity.lyricsOffsetMs = clampLyricsOffset(offsetMs);
        activity.lyricsPreviewActive = false;
        activity.lyricsPreviewOffsetMs = activity.lyricsOffsetMs;
        // A song with a non-empty id gets its own key; otherwise the shared "lyrics_offset_ms" key
        // is used.
        String key = activity.currentSong != null && activity.currentSong.id != null && !activity.currentSong.id.isEmpty()
                ? "lyrics_offset_" + activity.currentSong.id : "lyrics_offset_ms";
        // apply() writes the preference in the background, without blocking the caller.
        activity.getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit().putLong(key, activity.lyricsOffsetMs).apply();
        activity.updateLyricsStatusText();
        activity.updateLyricsDisplay();
    }

    /**
     * Whole seconds print without decimals ("+2s"); other values print two decimals ("+1.25s" for
     * 1,250, "-0.75s" for -750). Zero prints as "0ms" with no sign.
     */
    static String formatLyricsOffset(long offsetMs) {
        if (offsetMs == 0L) return "0ms";
        long abs = Math.abs(offsetMs);
        String value;
        if (abs % 1000L == 0L) value = (abs / 1000L) + "s";
        else value = String.format(Locale.US, "%.2fs", abs / 1000f);
        return (offsetMs > 0 ? "+" : "-") + value;
    }
}
