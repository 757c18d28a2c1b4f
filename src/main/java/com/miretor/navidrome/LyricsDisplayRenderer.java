/*
 * Builds and restyles the lyric rows inside activity.lyricsContainer. populateLyricsFromEntries
 * adds one TextView per entry in list order, so when it is given activity.lyricEntries, child i
 * shows entry i. updateLyricsDisplay then finds the active line and word from the player position
 * minus the effective offset, and restyles only the old and new rows through bindLyricLine before
 * scrolling. buildLyricText formats every row, highlighting at most one word in word mode and
 * adding a smaller secondary line. setLyricsTextScale rebuilds the rows and clears the cached
 * indices, so the next update restyles everything from scratch.
 */
package com.miretor.navidrome;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

class LyricsDisplayRenderer {
    /**
     * A null activity, NaN or a non-positive scale gives 1; any other value is clamped to
     * 0.80–1.30, so 2.0 becomes 1.30 and 0.5 becomes 0.80.
     */
    private static float scaleValue(MainActivity activity) {
        float scale = activity == null ? 1f : activity.lyricsTextScaleValue();
        if (Float.isNaN(scale) || scale <= 0f) return 1f;
        return Math.max(0.80f, Math.min(1.30f, scale));
    }

    /**
     * Replaces every row with a single status row, so afterwards the child count no longer matches
     * lyricEntries; bindLyricLine guards against that.
     */
    static void populateLyricsContainer(MainActivity activity, String text) {
        if (activity.lyricsContainer == null) return;
        activity.lyricsContainer.removeAllViews();
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(10 * scaleValue(activity));
        tv.setTextColor(0xFF94A3B8);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(0, 0.96f);
        activity.lyricsContainer.addView(tv);
    }

    /**
     * Every row starts in the inactive style (current false, word index -1), so no word is
     * highlighted until updateLyricsDisplay restyles the active row.
     */
    static void populateLyricsFromEntries(MainActivity activity, List<LyricEntry> items, boolean wordMode) {
        if (activity.lyricsContainer == null) return;
        activity.lyricsContainer.removeAllViews();
        for (LyricEntry item : items) {
            TextView tv = new TextView(activity);
            tv.setText(buildLyricText(item, false, -1, wordMode));
            tv.setTextSize(14 * scaleValue(activity));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(2));
            tv.setLineSpacing(0, 0.96f);
            tv.setTextColor(0xFF64748B);
            activity.lyricsContainer.addView(tv);
        }
    }

    static void updateLyricsDisplay(MainActivity activity) {
        // lyricEntries must be non-null here, because isEmpty is called on it directly.
        if (activity.player == null || activity.lyricEntries.isEmpty() || activity.lyricsContainer == null) return;
        // A positive offset delays the lyrics: at position 10,000 ms with offset +500 the lookup
        // time is 9,500, so a line starting at 9,800 is not active yet.
        long currentMs = activity.player.getCurrentPosition() - LyricsOffsetManager.effectiveLyricsOffsetMs(activity);
        // Last line whose start time has been reached
        int newIndex = -1;
        // Picks the highest index whose timeMs has been reached; with entries in ascending time
        // that is the latest line to start, and before the first line the result stays -1.
        for (int i = activity.lyricEntries.size() - 1; i >= 0; i--) {
            if (currentMs >= activity.lyricEntries.get(i).timeMs) { newIndex = i; break; }
        }
        int newWordIndex = -1;
        if (newIndex >= 0) {
            LyricEntry activeEntry = activity.lyricEntries.get(newIndex);
            if (activeEntry.hasWords()) {
                for (int i = activeEntry.words.size() - 1; i >= 0; i--) {
                    LyricWord word = activeEntry.words.get(i);
                    long start = word.startMs;
                    // Each word gets a window of at least 100 ms, so a word at 5,000 ms with
                    // duration 0 stays active until 5,100.
                    long end = start + Math.max(100L, word.durationMs);
                    if (currentMs >= start && currentMs < end) {
                        newWordIndex = i;
                        break;
                    }
                }
                // When no word window holds the time, for example in a gap between words, the
                // highlight falls on the last word of the line.
                if (newWordIndex < 0 && currentMs >= activeEntry.timeMs) {
                    newWordIndex = activeEntry.words.size() - 1;
                }
            }
        }
        // Repeated calls that land on the same line and word do no view work and do not scroll.
        if (newIndex == activity.currentLyricIndex && newWordIndex == activity.currentLyricWordIndex) return;
        int previousIndex = activity.currentLyricIndex;
        activity.currentLyricIndex = newIndex;
        activity.currentLyricWordIndex = newWordIndex;
        boolean wordMode = activity.currentLyricsDocument != null && activity.currentLyricsDocument.wordMode;

        // The old row is restyled after currentLyricIndex has been updated, so bindLyricLine
        // colours it as past or upcoming relative to the new line; if only the word changed, the
        // next call restyles the same row as current.
        if (previousIndex >= 0 && previousIndex < activity.lyricsContainer.getChildCount()) bindLyricLine(activity, previousIndex, false, -1, wordMode);
        if (activity.currentLyricIndex >= 0 && activity.currentLyricIndex < activity.lyricsContainer.getChildCount()) bindLyricLine(activity, activity.currentLyricIndex, true, activity.currentLyricWordIndex, wordMode);

        if (activity.currentLyricIndex >= 0 && activity.lyricsScrollView != null) {
            final int index = activity.currentLyricIndex;
            // Keep the active line about a third of the way down the view
            activity.lyricsScrollView.post(() -> {
                View child = activity.lyricsContainer.getChildAt(index);
                if (child != null) {
                    int target = child.getTop() - activity.lyricsScrollView.getHeight() / 3;
                    activity.lyricsScrollView.scrollTo(0, Math.max(0, target));
                }
            });
        }
    }

    private static void bindLyricLine(MainActivity activity, int index, boolean current, int activeWordIndex, boolean wordMode) {
        // Indices beyond either the rows or the entries are ignored, which covers the single
        // placeholder row.
        if (index < 0 || index >= activity.lyricsContainer.getChildCount() || index >= activity.lyricEntries.size()) return;
        View childView = activity.lyricsContainer.getChildAt(index);
        if (!(childView instanceof TextView)) return;
        TextView tv = (TextView) childView;
        // Past and upcoming rows are compared with activity.currentLyricIndex, so that field must
        // already hold the new index when this runs.
        tv.setTextColor(current ? 0xFF2563EB : index < activity.currentLyricIndex ? 0xFF334155 : 0xFFCBD5E1);
        tv.setTextSize((current ? 18 : 14) * scaleValue(activity));
        if (current) {
            // Bold is applied on top of the existing typeface, while inactive rows are reset to
            // Typeface.DEFAULT.
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setShadowLayer(activity.dp(2), 0, 0, 0x102563EB);
        } else {
            tv.setTypeface(Typeface.DEFAULT);
            tv.setShadowLayer(0, 0, 0, 0);
        }
        LyricEntry entry = activity.lyricEntries.get(index);
        tv.setText(buildLyricText(entry, current, activeWordIndex, wordMode));
    }

    static CharSequence buildLyricText(LyricEntry entry, boolean current, int activeWordIndex, boolean wordMode) {
        // A null entry or null texts count as empty, so a row never shows the text "null".
        if (entry == null) return "";
        String primary = entry.primaryText == null ? "" : entry.primaryText;
        String translated = entry.secondaryText == null ? "" : entry.secondaryText;
        // Words are joined with no separator, so each word.text has to carry its own spacing; an
        // active index of -1, or a row that is not current, highlights nothing.
        if (wordMode && entry.hasWords()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for (int i = 0; i < entry.words.size(); i++) {
                LyricWord word = entry.words.get(i);
                String text = word.text == null ? "" : word.text;
                int start = ssb.length();
                ssb.append(text);
                int end = ssb.length();
                if (i == activeWordIndex && current) {
                    ssb.setSpan(new ForegroundColorSpan(0xFF2F6BFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new RelativeSizeSpan(1.10f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The secondary text goes on its own line at 0.86 size in word mode.
            if (!translated.isEmpty()) {
                ssb.append('\n');
                int start = ssb.length();
                ssb.append(translated);
                ssb.setSpan(new RelativeSizeSpan(0.86f), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ssb;
        }
        // Without a secondary text the plain String is returned; otherwise it follows on a new
        // line at 0.90 size.
        if (translated.isEmpty()) return primary;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(primary);
        ssb.append('\n');
        int start = ssb.length();
        ssb.append(translated);
        ssb.setSpan(new RelativeSizeSpan(0.90f), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    static void setLyricsTextScale(MainActivity activity, float scale) {
        if (activity == null) return;
        // Math.min and Math.max pass NaN through, so the check on the next line is what turns a
        // NaN scale into 1.
        activity.lyricsTextScale = Math.max(0.80f, Math.min(1.30f, scale));
        if (Float.isNaN(activity.lyricsTextScale) || activity.lyricsTextScale <= 0f) activity.lyricsTextScale = 1f;
        // The setting is saved before the early return, so it is stored even when no lyrics are on
        // screen.
        activity.saveLyricsSettings();
        if (activity.currentLyricsDocument == null || activity.lyricsContainer == null) return;
        if (activity.lyricEntries != null && !activity.lyricEntries.isEmpty()) {
            populateLyricsFromEntries(activity, activity.lyricEntries, activity.currentLyricsDocument.wordMode);
            // The new rows are all unstyled, so the current line is looked up and styled again.
            activity.currentLyricIndex = -1;
            activity.currentLyricWordIndex = -1;
            updateLyricsDisplay(activity);
        } else {
            populateLyricsContainer(activity, "No lyrics found.");
        }
    }

}
