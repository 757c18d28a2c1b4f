/*
 * Turns lyric text into LyricEntry lists sorted by start time, from three kinds of input: plain
 * timestamped LRC lines, YRC lines with per-word timing tags, and JSON lyric responses that may
 * carry several of these at once. fromApiJson is the main entry point. It pulls text fields out of
 * the response's "data" object through extractText, picks one format in a fixed order of
 * preference, and may pair each line with a translation by index. The parsers keep no state beyond
 * the compiled patterns, and they drop lines that do not match instead of reporting them.
 * joinEntries and formatTime go the other way and write entries back out as LRC text.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LyricsParser {
    /**
     * Matches "[m:ss(.fff)]text" on a whole trimmed line, so "[01:02.50]Hello" gives 62500 ms and
     * "Hello". Tags with letters, such as "[ar:Name]", never match and are skipped.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)");
    // Each line: [lineStartMs,lineDurationMs] followed by text and word timing tags
    private static final Pattern YRC_LINE_PATTERN = Pattern.compile(
            "^\\[(\\d+),(\\d+)\\](.*)$");
    // Word timing tag: (wordStartMs,wordDurMs) with an optional ignored third field
    private static final Pattern YRC_WORD_TAG_PATTERN = Pattern.compile(
            "\\((\\d+),(\\d+)(?:,\\d+)?\\)");
    /**
     * Only a key made of letters followed by a colon counts, so "[offset:+0]" is skipped while a
     * timing line such as "[0,500]" is not.
     */
    private static final Pattern YRC_METADATA_PATTERN = Pattern.compile("^\\[[A-Za-z]+:.*\\]$");

    private LyricsParser() {
    }

    /**
     * Splits on "\n" only, and the trim on each line removes a trailing "\r" from CRLF input.
     * Null, blank or tagless input returns an empty, mutable list.
     */
    static List<LyricEntry> parseLineLyrics(String lrcText) {
        List<LyricEntry> entries = new ArrayList<>();
        if (lrcText == null || lrcText.trim().isEmpty()) {
            return entries;
        }

        String[] lines = lrcText.split("\\n");
        for (String line : lines) {
            Matcher matcher = LINE_PATTERN.matcher(line.trim());
            if (!matcher.matches()) {
                continue;
            }
            // The cast truncates the fractional milliseconds, so "[00:03.4567]" becomes 3456 ms.
            long timeMs = Long.parseLong(matcher.group(1)) * 60000L
                    + (long) (Double.parseDouble(matcher.group(2)) * 1000L);
            String text = matcher.group(3).trim();
            // Timestamp-only lines with no text produce no entry.
            if (!text.isEmpty()) {
                entries.add(new LyricEntry(timeMs, text, "", Collections.<LyricWord>emptyList()));
            }
        }

        // Collections.sort is stable, so entries that share a timestamp keep their order from the
        // file.
        Collections.sort(entries, new Comparator<LyricEntry>() {
            public int compare(LyricEntry a, LyricEntry b) {
                return Long.compare(a.timeMs, b.timeMs);
            }
        });
        return entries;
    }

    // Inline YRC: each line is one LyricEntry whose words carry the per-word timeline.
    static List<LyricEntry> parseWordLyrics(String yrcText) {
        // Normalizes the text so each "[start,dur]" line tag begins its own line, then builds one
        // entry per timed line. A line whose body has no word tags falls back to a plain entry
        // holding its trimmed body.
        List<LyricEntry> lineEntries = new ArrayList<>();
        if (yrcText == null || yrcText.trim().isEmpty()) {
            return lineEntries;
        }

        String normalized = normalizeWordLyricsText(yrcText);
        String[] lines = normalized.split("\\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || YRC_METADATA_PATTERN.matcher(line).matches()) {
                continue;
            }
            // Skip non-line YRC metadata like [offset:+0] or
            // [language:{...}], which only contain alphabetic keys before the colon.

            Matcher lineMatcher = YRC_LINE_PATTERN.matcher(line);
            if (!lineMatcher.matches()) {
                continue;
            }
            // Only the line start is used. The line duration in group 2 is read past, and word
            // timing comes from the word tags.
            long lineStartMs = parseLong(lineMatcher.group(1));
            String body = lineMatcher.group(3);

            List<LyricWord> words = parseYrcWords(body);
            if (words.isEmpty()) {
                String fallbackText = body == null ? "" : body.trim();
                if (!fallbackText.isEmpty()) {
                    lineEntries.add(new LyricEntry(lineStartMs, fallbackText, "", Collections.<LyricWord>emptyList()));
                }
                continue;
            }
            // The line text is the word texts joined together. Words keep their own spaces, so no
            // separator is added.
            lineEntries.add(new LyricEntry(lineStartMs, joinWordText(words), "", words));
        }

        Collections.sort(lineEntries, new Comparator<LyricEntry>() {
            public int compare(LyricEntry a, LyricEntry b) {
                return Long.compare(a.timeMs, b.timeMs);
            }
        });
        return lineEntries;
    }

    private static String normalizeWordLyricsText(String yrcText) {
        if (yrcText == null || yrcText.trim().isEmpty()) {
            return "";
        }
        String normalized = yrcText.replace("\r", "\n");
        // The lookahead is zero-width, so a newline is put before every "[digits,digits]" tag even
        // when no whitespace precedes it. "[0,500](0,200,0)Hi [600,400](600,400,0)Yo" becomes
        // "\n[0,500](0,200,0)Hi\n[600,400](600,400,0)Yo", and the final trim removes the leading
        // break.
        normalized = normalized.replaceAll("\\s*(?=\\[(\\d+),(\\d+)\\])", "\n");
        normalized = normalized.replaceAll("\\n{2,}", "\n");
        return normalized.trim();
    }

    // Parses one line's text and (startMs,durMs) tags into words. The text of
    // each word sits either before its tag or, when the line starts with a tag,
    // after it.
    private static List<LyricWord> parseYrcWords(String body) {
        List<LyricWord> words = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return words;
        }

        // Line breaks are removed so that every tag offset below indexes this one string.
        String cleaned = body.replace("\r", "").replace("\n", "");
        Matcher tagMatcher = YRC_WORD_TAG_PATTERN.matcher(cleaned);
        List<int[]> tagMatches = new ArrayList<>();
        while (tagMatcher.find()) {
            // Each record holds the tag's start offset, its end offset, the word start in ms and
            // the word duration in ms. Values too large for an int wrap on the cast.
            tagMatches.add(new int[]{
                    tagMatcher.start(),
                    tagMatcher.end(),
                    (int) parseLong(tagMatcher.group(1)),
                    (int) parseLong(tagMatcher.group(2))});
        }

        if (tagMatches.isEmpty()) {
            return words;
        }

        // The text position is decided once for the whole line, from its first non-space
        // character. In "Hi(0,200) there(200,300)" the text comes before each tag, and in
        // "(0,200,0)Hi(200,300,0) there" it comes after. Both give "Hi" at 0 and " there" at 200.
        boolean contentBeforeTimeTag = !cleaned.trim().startsWith("(");
        for (int index = 0; index < tagMatches.size(); index++) {
            int[] match = tagMatches.get(index);
            int wordStartMs = match[2];
            int wordDurMs = match[3];
            int startIndex;
            int endIndex;
            if (contentBeforeTimeTag) {
                // In text-before mode a word spans from the end of the previous tag to the start
                // of this one, so any text after the last tag is not used.
                startIndex = index == 0 ? 0 : tagMatches.get(index - 1)[1];
                endIndex = match[0];
            } else {
                startIndex = match[1];
                endIndex = index + 1 < tagMatches.size()
                        ? tagMatches.get(index + 1)[0]
                        : cleaned.length();
            }
            // Skips any span that would make substring throw.
            if (startIndex < 0 || endIndex < startIndex || startIndex > cleaned.length()) {
                continue;
            }

            String charText = cleaned.substring(startIndex, Math.min(endIndex, cleaned.length()));
            // Whitespace-only segments are dropped. Kept segments are not trimmed, so joining them
            // keeps the spaces between words.
            if (!charText.trim().isEmpty()) {
                words.add(new LyricWord(wordStartMs, wordDurMs, charText));
            }
        }

        return words;
    }

    private static String joinWordText(List<LyricWord> words) {
        StringBuilder sb = new StringBuilder();
        for (LyricWord w : words) {
            if (w != null && w.text != null) {
                sb.append(w.text);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Pairs lines by index only when both lists have the same length. The translation then becomes
     * the primary text and the original the secondary. With 10 and 10 lines, you get 10 paired
     * entries; with 10 and 9, you get the 10 originals alone. If either side parses to nothing,
     * the other side is returned unchanged.
     */
    static List<LyricEntry> parseTranslatedLyrics(String originalLrc, String translationLrc) {
        List<LyricEntry> original = parseLineLyrics(originalLrc);
        List<LyricEntry> translation = parseLineLyrics(translationLrc);
        if (original.isEmpty()) {
            return translation;
        }
        if (translation.isEmpty()) {
            return original;
        }

        List<LyricEntry> merged = new ArrayList<>();
        if (translation.size() == original.size()) {
            for (int index = 0; index < original.size(); index++) {
                LyricEntry originalEntry = original.get(index);
                LyricEntry translationEntry = translation.get(index);
                merged.add(new LyricEntry(
                        originalEntry.timeMs,
                        translationEntry.primaryText,
                        originalEntry.primaryText,
                        Collections.<LyricWord>emptyList()));
            }
            return merged;
        }

        for (LyricEntry originalEntry : original) {
            merged.add(new LyricEntry(originalEntry.timeMs, originalEntry.primaryText,
                    "", Collections.<LyricWord>emptyList()));
        }
        return merged;
    }

    /**
     * Counts per UTF-16 char, so a surrogate half matches neither HAN nor isLetter. The text
     * counts as Chinese when Han chars number at least max(1, other letters / 4). "你好 world" has 2
     * Han and 5 other letters, and 2 >= max(1, 1) is true. Any Han char with fewer than 8 other
     * letters is enough.
     */
    static boolean isLikelyChinese(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        int hanCount = 0;
        int otherLetterCount = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            Character.UnicodeScript script = Character.UnicodeScript.of(ch);
            if (script == Character.UnicodeScript.HAN) {
                hanCount++;
            } else if (Character.isLetter(ch)) {
                otherLetterCount++;
            }
        }
        return hanCount >= Math.max(1, otherLetterCount / 4);
    }

    /**
     * Writes one "[mm:ss.cc]text" line per entry with non-blank primary text. Secondary text and
     * word timing are not written, and the final trim removes the trailing newline.
     */
    static String joinEntries(List<LyricEntry> entries) {
        StringBuilder builder = new StringBuilder();
        for (LyricEntry entry : entries) {
            if (entry.primaryText == null || entry.primaryText.trim().isEmpty()) {
                continue;
            }
            builder.append('[')
                    .append(formatTime(entry.timeMs))
                    .append(']')
                    .append(entry.primaryText)
                    .append('\n');
        }
        return builder.toString().trim();
    }

    static LyricsDocument fromApiJson(LyricsSourceMode requestedMode, JSONObject json, String songTitle, String songArtist) {
        // A null json or a missing or non-object "data" field gives an empty "API" document.
        JSONObject data = json == null ? null : json.optJSONObject("data");
        if (data == null) {
            return new LyricsDocument(requestedMode, "API", false, false, new ArrayList<LyricEntry>());
        }

        String lrc = extractText(data.opt("lrc"));
        String yrc = extractText(data.opt("yrc"));
        String trans = extractText(data.opt("trans"));
        String roma = extractText(data.opt("roma"));

        List<LyricEntry> entries;
        boolean wordMode = false;
        boolean translated = false;

        // Embedded mode returns an empty "Local" document whatever the response holds.
        if (requestedMode == LyricsSourceMode.EMBEDDED) {
            entries = new ArrayList<>();
            return new LyricsDocument(requestedMode, "Local", false, false, entries);
        }

        // Word lyrics are preferred. If they parse to nothing, the LRC is tried, then the
        // translation alone. wordMode stays true only when the word parse succeeded.
        if (!yrc.isEmpty()) {
            entries = parseWordLyrics(yrc);
            if (entries.isEmpty() && !lrc.isEmpty()) {
                entries = parseLineLyrics(lrc);
                wordMode = false;
            } else if (entries.isEmpty() && !trans.isEmpty()) {
                entries = parseLineLyrics(trans);
                wordMode = false;
                translated = true;
            } else {
                wordMode = !entries.isEmpty();
            }
            // Attach the translation line by line, unless the lines already are the translation
            if (!translated && !trans.isEmpty() && !entries.isEmpty()) {
                List<LyricEntry> translatedEntries = parseLineLyrics(trans);
                if (!translatedEntries.isEmpty()) {
                    // Unlike parseTranslatedLyrics, this pairing does not need equal counts.
                    entries = mergeTranslation(entries, translatedEntries);
                    translated = true;
                }
            }
        } else if (!lrc.isEmpty()) {
            // Pair with the translation only when the LRC is not mostly Chinese
            if (!trans.isEmpty() && !isLikelyChinese(lrc)) {
                entries = parseTranslatedLyrics(lrc, trans);
                translated = true;
            } else {
                entries = parseLineLyrics(lrc);
            }
        } else if (!trans.isEmpty()) {
            entries = parseLineLyrics(trans);
            translated = true;
        } else if (!roma.isEmpty()) {
            entries = parseLineLyrics(roma);
        } else {
            entries = new ArrayList<>();
        }

        // Fallback: try content field
        if (entries.isEmpty()) {
            String content = extractText(data.opt("content"));
            if (!content.isEmpty()) {
                List<LyricEntry> line = parseLineLyrics(content);
                if (!line.isEmpty()) {
                    entries = line;
                } else {
                    List<LyricEntry> words = parseWordLyrics(content);
                    if (!words.isEmpty()) {
                        entries = words;
                        wordMode = true;
                    }
                }
            }
        }

        // Also catches the case where the yrc branch found both the word lyrics and the LRC
        // unparseable and never reached the translation.
        if (entries.isEmpty() && !trans.isEmpty()) {
            entries = parseLineLyrics(trans);
            translated = true;
        }

        return new LyricsDocument(requestedMode, "API", wordMode, translated, entries);
    }

    /**
     * Keeps the main lines' times, text and words, and adds the translation line at the same index
     * as secondary text. Extra translation lines are ignored, and main lines past the end of the
     * translation get "".
     */
    private static List<LyricEntry> mergeTranslation(List<LyricEntry> main, List<LyricEntry> translated) {
        if (main.isEmpty()) {
            return translated;
        }
        List<LyricEntry> merged = new ArrayList<>();
        for (int i = 0; i < main.size(); i++) {
            LyricEntry entry = main.get(i);
            String trText = i < translated.size() ? translated.get(i).primaryText : "";
            merged.add(new LyricEntry(entry.timeMs, entry.primaryText, trText, entry.words));
        }
        return merged;
    }

    /**
     * Returns 0 for any unparseable value, including digit runs too long for a long.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignore) {
            return 0L;
        }
    }

    /**
     * Strings are trimmed. Objects are searched in the order of the keys below, with recursion
     * into each value. Arrays join their non-empty items with newlines. Anything else becomes its
     * String.valueOf form.
     */
    private static String extractText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return ((String) value).trim();
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String[] keys = new String[]{"lrc", "lyrics", "lyric", "text", "content"};
            for (String key : keys) {
                String text = extractText(object.opt(key));
                if (!text.isEmpty()) {
                    return text;
                }
            }
            // With no known key, the object's raw JSON text is returned, which the lyric parsers
            // then match nothing in.
            return object.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < array.length(); index++) {
                String text = extractText(array.opt(index));
                if (!text.isEmpty()) {
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    builder.append(text);
                }
            }
            return builder.toString().trim();
        }
        return String.valueOf(value).trim();
    }

    /**
     * 62530 ms gives 62 whole seconds and 53 centiseconds, so "01:02.53". Minutes past 99 simply
     * print with more digits.
     */
    private static String formatTime(long totalMilliseconds) {
        long totalSeconds = Math.max(0L, totalMilliseconds / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        long centiseconds = (totalMilliseconds % 1000L) / 10L;
        return String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, centiseconds);
    }
}
