package com.miretor.navidrome;

import android.app.NotificationChannel;

public final class LyricsParser$$ExternalSyntheticApiModelOutline0 {
    /**
     * NotificationChannel exists only on API 26 and later, so callers must check the SDK level
     * first.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
