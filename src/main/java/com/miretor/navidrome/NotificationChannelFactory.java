/*
 * Wraps the NotificationChannel constructor, building a notification channel from an id, a display
 * name and an importance level.
 */
package com.miretor.navidrome;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
