/*
 * Builds display text for Song objects and a normalized fingerprint for comparing songs. Title and
 * artist lookups swap placeholder values for fallbacks, but only for songs from a local folder
 * (non-empty localFolderUri); other songs get only an empty title replaced. The fingerprint
 * normalizes text (NFKC, lower case, collapsed whitespace), strips an "artist - " prefix from the
 * title, drops punctuation and spaces, and joins the parts with '|'.
 */
package com.miretor.navidrome;

import android.text.SpannableStringBuilder;

import java.text.Normalizer;
import java.util.Locale;

final class SongDisplayUtils {
    /**
     * listNumber is prepended with no separator, so any spacing must be in it. The second line
     * appears when artist or album is non-empty: artist "A" with no album gives "A - ".
     */
    static CharSequence buildSongRowText(Song song, String listNumber) {
        String title = song == null || song.title == null ? "Unknown title" : song.title;
        String artist = song == null || song.artist == null ? "" : song.artist;
        String album = song == null || song.album == null ? "" : song.album;
        SpannableStringBuilder builder = new SpannableStringBuilder(listNumber == null ? "" : listNumber);
        builder.append(title);
        if (!artist.isEmpty() || !album.isEmpty()) {
            builder.append("\n").append(artist).append(" - ").append(album);
        }
        return builder;
    }

    /**
     * For local-folder songs, placeholders such as "Unknown" or "untitled" are also replaced by
     * the file name without extension, else the id; other songs keep any non-empty title.
     */
    static String metadataTitle(Song song) {
        if (song == null) return "Unknown title";
        String title = safeTrim(song.title);
        if (isLocalFolderSong(song) && !hasUsefulTitle(title)) {
            return fallbackTitle(song);
        }
        return title.isEmpty() ? fallbackTitle(song) : title;
    }

    /**
     * Placeholder or empty artists become "Unknown Artist" only for local-folder songs; other
     * songs get their trimmed value back unchanged, even "unknown" or "".
     */
    static String metadataArtist(Song song) {
        String artist = safeTrim(song == null ? "" : song.artist);
        if (artist.isEmpty()
                || "unknown".equalsIgnoreCase(artist)
                || "unknown artist".equalsIgnoreCase(artist)) {
            return isLocalFolderSong(song) ? "Unknown Artist" : artist;
        }
        return artist;
    }

    private static boolean hasUsefulTitle(String title) {
        if (title == null || title.trim().isEmpty()) return false;
        String trimmed = title.trim().toLowerCase(Locale.US);
        return !"unknown title".equals(trimmed)
                && !"unknown".equals(trimmed)
                && !"untitled".equals(trimmed);
    }

    private static String fallbackTitle(Song song) {
        String fileName = safeTrim(song == null ? "" : song.fileName);
        if (!fileName.isEmpty()) return stripExtension(fileName);
        String id = safeTrim(song == null ? "" : song.id);
        return id.isEmpty() ? "Unknown title" : id;
    }

    /**
     * Keeps the part after the last slash or backslash unless that slash ends the string, then
     * cuts the last extension: "music/Song.flac" gives "Song". A leading dot is kept, so ".mp3"
     * stays ".mp3"; an empty name gives "Unknown title".
     */
    static String stripExtension(String name) {
        String trimmed = safeTrim(name);
        int slash = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < trimmed.length()) {
            trimmed = trimmed.substring(slash + 1);
        }
        int dot = trimmed.lastIndexOf('.');
        if (dot <= 0) return trimmed.isEmpty() ? "Unknown title" : trimmed;
        return trimmed.substring(0, dot);
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Case-insensitive substring test; false if either side is null, true for an empty query.
     */
    static boolean contains(String value, String query) {
        return value != null && query != null
                && value.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    /**
     * Example: artist "Foo Bar", title "Foo Bar - Hello, World!" gives "foo bar" and "hello,
     * world!" after the prefix strip, then "|foobar|helloworld". Album, file name, URIs and id are
     * added only when artist and title both compact to nothing.
     */
    static String visibleSongFingerprint(Song song) {
        if (song == null) return "";
        String artist = normalizeSongFingerprintText(song.artist);
        String title = normalizeSongFingerprintText(song.title);
        String strippedTitle = title.isEmpty() || artist.isEmpty()
                ? title
                : stripArtistPrefix(title, artist);
        StringBuilder fingerprint = new StringBuilder();
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(artist));
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(strippedTitle));
        // Empty artist and title leave only the two separators, "||"; the other fields decide then.
        if (fingerprint.length() > 2) return fingerprint.toString();
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(normalizeSongFingerprintText(song.album)));
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(normalizeSongFingerprintText(song.fileName)));
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(normalizeSongFingerprintText(song.sourceUri)));
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(normalizeSongFingerprintText(song.localFolderUri)));
        appendFingerprintPart(fingerprint, compactSongFingerprintPart(normalizeSongFingerprintText(song.id)));
        return fingerprint.toString();
    }

    static String normalizeSongFingerprintText(String value) {
        if (value == null || value.isEmpty()) return "";
        // NFKC folds compatibility forms, such as full-width letters, to their plain forms before
        // lower-casing.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.US)
                .trim();
        return normalized.replaceAll("\\s+", " ");
    }

    static String compactSongFingerprintPart(String value) {
        if (value == null || value.isEmpty()) return "";
        // Java's \p{Punct} is ASCII punctuation only, so en and em dashes survive this step; all
        // whitespace is removed in the end.
        return value
                .replaceAll("[\\p{Punct}]+", " ")
                .replaceAll("\\s+", " ")
                .replace(" ", "");
    }

    static void appendFingerprintPart(StringBuilder fingerprint, String value) {
        if (fingerprint == null) return;
        fingerprint.append('|').append(value == null ? "" : value.trim().toLowerCase(Locale.US));
    }

    /**
     * Both arguments should already be normalized, since the match is case-sensitive. The first
     * separator and prefix form that match win, and the rest is trimmed: "a - b" matches "a -" and
     * yields "b".
     */
    static String stripArtistPrefix(String title, String artist) {
        if (title.isEmpty() || artist.isEmpty()) return title;
        String[] separators = {"-", "–", "—", "|", "/", "·", "•"};
        for (String separator : separators) {
            String[] prefixes = {
                    artist + separator,
                    artist + " " + separator,
                    artist + separator + " ",
                    artist + " " + separator + " "
            };
            for (String prefix : prefixes) {
                if (title.startsWith(prefix)) {
                    return title.substring(prefix.length()).trim();
                }
            }
        }
        return title;
    }

    static boolean isLocalFolderSong(Song song) {
        return song != null && song.localFolderUri != null && !song.localFolderUri.isEmpty();
    }

    static boolean isPlaylistSong(Song song) {
        return song != null && song.playlistId != null && !song.playlistId.isEmpty();
    }
}
