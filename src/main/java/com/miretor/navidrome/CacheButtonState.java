/*
 * Computes the text and colors of the cache progress button from plain values and a shared
 * per-song progress map, without touching any view. label reports batch counts while a download
 * task is active, and otherwise a percentage or size for one song from the map. The color methods
 * choose fixed ARGB values from the same active flag and from whether the map holds any entries.
 * Every read of the map synchronizes on the map itself, which only guards against writers that
 * lock the same object.
 */
package com.miretor.navidrome;

import java.util.Locale;
import java.util.Map;

// CacheButtonState is the pure state calculator for the cache progress button.
// It keeps text and color decisions away from MainActivity view wiring.
class CacheButtonState {
    static String label(boolean active, boolean paused, int currentCacheTotal, int currentCacheDone, Map<String, CacheProgress> cacheProgressBySong, String displaySongId) {
        if (active) {
            if (currentCacheTotal > 0) {
                // Clamps the count into the range 0 to total, so done 7 of total 5 shows "5/5" and
                // done -1 shows "0/5".
                int value = Math.max(0, Math.min(currentCacheDone, currentCacheTotal));
                return paused ? "Downloads paused " + value + "/" + currentCacheTotal : "Downloads " + value + "/" + currentCacheTotal;
            }
            return paused ? "Downloads paused" : "Downloading...";
        }

        String progressLabel = "";
        synchronized (cacheProgressBySong) {
            // Look up progress according to the priority: Display Song > Any other caching song > Blank (Fallback)
            CacheProgress p = displaySongId != null ? cacheProgressBySong.get(displaySongId) : null;
            if (p == null && !cacheProgressBySong.isEmpty()) {
                // Fallback to the first entry the map's iterator yields, so which other song is
                // shown depends on the map's iteration order.
                p = cacheProgressBySong.values().iterator().next();
            }

            if (p != null) {
                if (p.totalBytes > 0) {
                    // Integer division truncates, so 3,145,728 of 4,194,304 bytes gives 75%, and
                    // 999 of 1000 gives 99%. The cap keeps the label at 100% if the downloaded
                    // bytes exceed the total.
                    progressLabel = (int) Math.min(100L, p.downloadedBytes * 100L / p.totalBytes) + "%";
                } else if (p.downloadedBytes > 0) {
                    // When the total is unknown, only the size so far is shown, so 1,572,864 bytes
                    // gives "1.5 MB". Locale.US keeps the decimal point a dot.
                    progressLabel = String.format(Locale.US, "%.1f MB", p.downloadedBytes / 1024.0 / 1024.0);
                } else {
                    progressLabel = "0%";
                }
            }
        }

        // An empty map, or no usable entry, leaves the plain label.
        return progressLabel.isEmpty() ? "Downloads" : "Downloads " + progressLabel;
    }

    static int fillColor(boolean active, Map<String, CacheProgress> cacheProgressBySong) {
        if (active) return 0xFFEFF6FF;
        synchronized (cacheProgressBySong) {
            return cacheProgressBySong.isEmpty() ? 0xFFF8FAFC : 0xFFF8FAFC;
        }
    }

    static int strokeColor(boolean active, Map<String, CacheProgress> cacheProgressBySong) {
        if (active) return 0xFFBFDBFE;
        synchronized (cacheProgressBySong) {
            // The outline gets darker as soon as any song has progress recorded.
            return cacheProgressBySong.isEmpty() ? 0xFFE2E8F0 : 0xFFB6C2D1;
        }
    }

    static int textColor(boolean active, Map<String, CacheProgress> cacheProgressBySong) {
        if (active) return 0xFF1D4ED8;
        synchronized (cacheProgressBySong) {
            return cacheProgressBySong.isEmpty() ? 0xFF0F172A : 0xFF0F172A;
        }
    }
}
