/*
 * Splits "Artist - Title" strings and uses the parts to fill in a song's missing artist or
 * placeholder title. normalizeSongFields parses the title first and falls back to the file name
 * without its extension, then builds a new Song; the input Song is not modified.
 */
package com.miretor.navidrome;

final class SongNameParser {
    private SongNameParser() {
    }

    /**
     * Splits only at the first " - ": "A - B - C" gives artist "A" and title "B - C". Without the
     * separator the whole trimmed value becomes the title and the artist is empty.
     */
    static ParsedSongName parseCombinedName(String rawName) {
        if (rawName == null) {
            return new ParsedSongName("", "");
        }
        String value = rawName.trim();
        if (value.isEmpty()) {
            return new ParsedSongName("", "");
        }

        int separator = value.indexOf(" - ");
        if (separator < 0) {
            return new ParsedSongName("", value);
        }

        String artist = value.substring(0, separator).trim();
        String title = value.substring(separator + 3).trim();
        if (artist.isEmpty() && title.isEmpty()) {
            return new ParsedSongName("", value);
        }
        return new ParsedSongName(artist, title.isEmpty() ? value : title);
    }

    static Song normalizeSongFields(Song song) {
        if (song == null) {
            return null;
        }

        String originalTitle = song.title == null ? "" : song.title;
        String originalArtist = song.artist == null ? "" : song.artist;
        String originalFileName = song.fileName == null ? "" : song.fileName;

        ParsedSongName parsed = parseCombinedName(originalTitle);
        // The file name is parsed only when the title holds no " - " split. It is used only if it
        // yields a non-empty title, and an artist or a title where the song has none.
        if (parsed.artist.isEmpty() && parsed.title.equals(originalTitle) && !originalFileName.isEmpty()) {
            ParsedSongName parsedFromFileName = parseCombinedName(stripExtension(originalFileName));
            if (!parsedFromFileName.title.isEmpty() && (!parsedFromFileName.artist.isEmpty() || parsed.title.isEmpty())) {
                parsed = parsedFromFileName;
            }
        }

        String normalizedArtist = originalArtist;
        // A parsed artist replaces only an empty or "Unknown Artist" value (any case, trimmed); a
        // real artist is kept.
        if (!parsed.artist.isEmpty() && (normalizedArtist.isEmpty() || "Unknown Artist".equalsIgnoreCase(normalizedArtist.trim()))) {
            normalizedArtist = parsed.artist;
        }

        String normalizedTitle = parsed.title.isEmpty() ? originalTitle : parsed.title;
        // An empty artist or file name passes the original field through, so a null stays null
        // instead of becoming "".
        return new Song(
                song.id,
                normalizedTitle,
                normalizedArtist.isEmpty() ? song.artist : normalizedArtist,
                song.album,
                song.suffix,
                song.coverArt,
                song.sourceUri,
                song.localFolderUri,
                song.playlistId,
                originalFileName.isEmpty() ? song.fileName : originalFileName,
                song.backendSource,
                song.addedAt,
                song.playCount,
                song.lastPlayedAt
        );
    }

    private static String stripExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so ".flac" stays whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Both fields are never null, since null inputs are stored as "".
     */
    static final class ParsedSongName {
        final String artist;
        final String title;

        ParsedSongName(String artist, String title) {
            this.artist = artist == null ? "" : artist;
            this.title = title == null ? "" : title;
        }
    }
}
