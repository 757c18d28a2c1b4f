/*
 * Runs the sleep timer through shared fields on MainActivity. sleepTimerDeadlineMs holds a
 * deadline on the elapsedRealtime clock, where 0 means off, and sleepTimerRunnable is posted on
 * activity.main. Setting or cancelling first removes any pending runnable, so at most one is ever
 * queued, and then refreshes the button label from the deadline.
 */
package com.miretor.navidrome;

import android.os.SystemClock;

class SleepTimerManager {
    static void showSleepTimerDialog(MainActivity activity) { PlaybackDialogFactory.showSleepTimerDialog(activity); }

    static void setSleepTimerMinutes(MainActivity activity, int minutes) {
        // Removing the old callback before anything else ensures that a new timer, or turning the
        // timer off, replaces the earlier one instead of adding a second.
        activity.main.removeCallbacks(activity.sleepTimerRunnable);
        if (minutes <= 0) {
            activity.sleepTimerDeadlineMs = 0L;
            updateSleepTimerButton(activity);
            activity.toast(AppStrings.t(activity, "sleep_timer_off"));
        } else {
            // elapsedRealtime is not affected by changes to the wall clock. Multiplying by 60_000L
            // is done in long arithmetic; for example, 30 minutes gives a delay of 1,800,000 ms.
            activity.sleepTimerDeadlineMs = SystemClock.elapsedRealtime() + minutes * 60_000L;
            activity.main.postDelayed(activity.sleepTimerRunnable, minutes * 60_000L);
            updateSleepTimerButton(activity);
            activity.toast(AppStrings.t(activity, "sleep_timer_set") + minutes + AppStrings.t(activity, "min_unit"));
        }
    }

    static void cancelSleepTimer(MainActivity activity) {
        activity.sleepTimerDeadlineMs = 0L;
        activity.main.removeCallbacks(activity.sleepTimerRunnable);
        updateSleepTimerButton(activity);
    }

    /**
     * Does nothing while the button is null. A deadline of 0 or less shows the "off" label.
     */
    static void updateSleepTimerButton(MainActivity activity) {
        if (activity.sleepTimerButton == null) return;
        if (activity.sleepTimerDeadlineMs <= 0L) {
            activity.sleepTimerButton.setText(AppStrings.t(activity, "sleep_prefix") + AppStrings.t(activity, "off"));
            return;
        }
        // Example: 61,000 ms remaining gives (61,000 + 59,999) / 60,000 = 2 minutes. A deadline
        // already passed clamps to 0 ms, which then shows as 1.
        long remainingMs = activity.sleepTimerDeadlineMs - SystemClock.elapsedRealtime();
        // Round up to whole minutes, showing at least one
        long remainingMinutes = Math.max(1L, (Math.max(0L, remainingMs) + 59_999L) / 60_000L);
        activity.sleepTimerButton.setText(AppStrings.t(activity, "sleep_prefix") + remainingMinutes + AppStrings.t(activity, "minute_short"));
    }
}
