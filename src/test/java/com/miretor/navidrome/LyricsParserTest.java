/*
 * Feeds literal lyric texts and API JSON into LyricsParser and LyricsOffsetManager and compares
 * the results as short strings. lines renders text@time, pair adds the secondary text, and words
 * lists each word's start and duration. api wraps key/value pairs in the data object that
 * fromApiJson reads, so each case is written as plain pairs.
 */
package com.miretor.navidrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LyricsParser's rules (LRC, word-timed YRC, translations, the API JSON) and the offset rules. */
@RunWith(RobolectricTestRunner.class)
public class LyricsParserTest {
    @Test
    public void lrcLinesAreTimedAndSortedAndUntimedOrBlankLinesDropped() {
        // The [ti:] tag, the untagged line and the tag followed only by spaces are dropped, CRLF
        // endings parse like LF, and entries come out sorted by time.
        List<LyricEntry> entries = LyricsParser.parseLineLyrics(
                "[ti:Song]\r\n[00:05.20]second\r\n[01:02.5]third\nno tag\n[00:03.00]   \n[00:01.00]first\n");
        // [01:02.5] is 62 s plus a one-digit fraction read as tenths, so 62500 ms.
        assertEquals(Arrays.asList("first@1000", "second@5200", "third@62500"), lines(entries));
    }

    @Test
    public void yrcLinesCarryTheirWordTimingsInEitherLayout() {
        // Two YRC lines share one physical line here, and the offset header yields no entry.
        List<LyricEntry> entries = LyricsParser.parseWordLyrics(
                "[offset:+0]\n[1000,800](1000,300)Hel(1300,500)lo [2000,600]Yo(2000,600)\n[3000,500]no word tags");
        assertEquals(Arrays.asList("Hello@1000", "Yo@2000", "no word tags@3000"), lines(entries));
        // Word texts are trimmed while the line joins them, so Hel and 'lo ' give Hello.
        assertEquals("Hel 1000+300, lo 1300+500", words(entries.get(0)));
        assertEquals("Yo 2000+600", words(entries.get(1)));
        // A timed line without word tags is kept as plain text.
        assertFalse(entries.get(2).hasWords());
    }

    @Test
    public void translationsPairByLineOnlyWhenCountsMatchAndTheOriginalIsNotChinese() throws Exception {
        String lrc = "[00:01.00]hello\n[00:02.00]world\n";
        // Equal line counts (2 and 2) pair by index, with the translation as primary text and the
        // original as secondary.
        LyricsDocument paired = api("lrc", lrc, "trans", "[00:01.00]你好\n[00:02.00]世界\n");
        assertTrue(paired.translated);
        assertEquals("你好/hello@1000", pair(paired.entries.get(0)));
        // Counts of 2 and 1 do not pair, so the original stays primary with an empty secondary.
        assertEquals("hello/@1000", pair(api("lrc", lrc, "trans", "[00:01.00]你好\n").entries.get(0)));
        LyricsDocument chinese = api("lrc", "[00:01.00]你好\n", "trans", "[00:01.00]hello\n");
        // A Chinese original is not marked as translated.
        assertFalse(chinese.translated);
        assertEquals("你好/@1000", pair(chinese.entries.get(0)));
        LyricsDocument words = api("yrc", "[1000,500](1000,500)hello\n", "trans", "[00:01.00]你好\n");
        assertTrue(words.wordMode && words.translated && words.entries.get(0).hasWords());
        // In word mode the timed original stays primary and keeps its words, and the translation
        // goes to secondary.
        assertEquals("hello/你好@1000", pair(words.entries.get(0)));
        LyricsDocument transOnly = api("yrc", "not timed", "trans", "[00:01.00]你好\n");
        assertTrue(transOnly.translated && !transOnly.wordMode);
        // When yrc has no timed line, the translation alone fills the document in line mode.
        assertEquals("你好/@1000", pair(transOnly.entries.get(0)));
    }

    @Test
    public void apiJsonPrefersWordTimingThenLrcThenContent() throws Exception {
        // yrc wins over lrc when it has timed lines.
        LyricsDocument both = api("yrc", "[1000,500](1000,500)timed", "lrc", "[00:01.00]plain");
        assertTrue(both.wordMode);
        assertEquals("timed@1000", lines(both.entries).get(0));
        // An untimed yrc falls back to lrc.
        LyricsDocument badYrc = api("yrc", "not timed", "lrc", "[00:01.00]plain");
        assertFalse(badYrc.wordMode);
        assertEquals("plain@1000", lines(badYrc.entries).get(0));
        // content is read as word lyrics when it carries YRC timing.
        LyricsDocument content = api("content", "[2000,500](2000,500)from content");
        assertTrue(content.wordMode);
        assertEquals("from content@2000", lines(content.entries).get(0));
        // With an untimed yrc, LRC-timed content gives line mode.
        assertFalse(api("yrc", "not timed", "content", "[00:02.00]plain content").wordMode);
        LyricsDocument none = LyricsParser.fromApiJson(LyricsSourceMode.AUTO, new JSONObject(), "t", "a");
        assertTrue(none.isEmpty());
        // Empty data yields an empty document labelled API.
        assertEquals("API", none.sourceLabel);
    }

    @Test
    public void offsetsSnapToQuarterSecondsWithinThirtySecondsAndShowInSeconds() {
        // Offsets round to the nearest 250 ms, with halves rounding up, then clamp to ±30000. So
        // 370 is 1.48 steps and gives 250, 375 is 1.5 and gives 500, and -375 is -1.5 and gives
        // -250.
        assertEquals(250L, LyricsOffsetManager.clampLyricsOffset(370));
        assertEquals(500L, LyricsOffsetManager.clampLyricsOffset(375));
        assertEquals(-250L, LyricsOffsetManager.clampLyricsOffset(-375));
        assertEquals(30000L, LyricsOffsetManager.clampLyricsOffset(30100));
        assertEquals(-30000L, LyricsOffsetManager.clampLyricsOffset(-99999));
        // Zero prints as 0ms, and other values as signed seconds without trailing zeros.
        assertEquals("0ms", LyricsOffsetManager.formatLyricsOffset(0));
        assertEquals("+2s", LyricsOffsetManager.formatLyricsOffset(2000));
        assertEquals("-1.25s", LyricsOffsetManager.formatLyricsOffset(-1250));
    }

    /**
     * Each even-indexed argument is a key whose value is the argument after it.
     */
    private static LyricsDocument api(String... fields) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) data.put(fields[i], fields[i + 1]);
        return LyricsParser.fromApiJson(LyricsSourceMode.AUTO, new JSONObject().put("data", data), "t", "a");
    }

    private static List<String> lines(List<LyricEntry> entries) {
        List<String> out = new ArrayList<>();
        for (LyricEntry entry : entries) out.add(entry.primaryText + "@" + entry.timeMs);
        return out;
    }

    private static String pair(LyricEntry entry) {
        return entry.primaryText + "/" + entry.secondaryText + "@" + entry.timeMs;
    }

    private static String words(LyricEntry entry) {
        StringBuilder out = new StringBuilder();
        for (LyricWord word : entry.words) {
            if (out.length() > 0) out.append(", ");
            out.append(word.text).append(' ').append(word.startMs).append('+').append(word.durationMs);
        }
        return out.toString();
    }
}
