/*
 * Builds a list of Song objects from every audio file found anywhere under a document-tree folder,
 * then returns it sorted by title, ignoring case. scan checks its inputs and the root folder, and
 * walk recurses depth-first through subfolders, appending to the single result list that scan
 * owns. isAudio decides which files count, while stripExtension and extensionOf derive a fallback
 * title and a format from the file name. A null context or URI, or a root that is missing or is
 * not a directory, yields a new empty mutable list rather than null.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LocalMusicScanner {
    private LocalMusicScanner() {
    }

    static List<Song> scan(Context context, Uri treeUri) {
        if (context == null || treeUri == null) return new ArrayList<>();
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        if (root == null || !root.exists() || !root.isDirectory()) return new ArrayList<>();
        ArrayList<Song> result = new ArrayList<>();
        String rootName = root.getName() == null ? "Local Music" : root.getName();
        walk(treeUri.toString(), rootName, root, result);
        Collections.sort(result, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                // The case-insensitive comparison places "abc" and "Abc" together, and
                // Collections.sort is stable, so songs with equal titles keep the order in which
                // the walk found them.
                return a.title.compareToIgnoreCase(b.title);
            }
        });
        return result;
    }

    private static void walk(String treeUri, String rootName, DocumentFile dir, List<Song> result) {
        // Each listFiles call queries the document provider once for the current directory, so
        // deep trees cost one query per folder.
        DocumentFile[] files = dir.listFiles();
        for (DocumentFile file : files) {
            if (file == null || !file.exists()) continue;
            if (file.isDirectory()) {
                walk(treeUri, rootName, file, result);
            } else if (isAudio(file)) {
                String fileName = file.getName();
                String title = stripExtension(fileName);
                SongNameParser.ParsedSongName parsed = SongNameParser.parseCombinedName(title);
                // The parsed title replaces the bare file name only when it is non-empty, so a
                // name the parser cannot split still shows its whole stem.
                if (!parsed.title.isEmpty()) title = parsed.title;
                String artist = parsed.artist.isEmpty() ? "Unknown Artist" : parsed.artist;
                String documentUri = file.getUri().toString();
                // The id is the document URI with a "local:" prefix, so it is as unique as the URI
                // and stays the same across scans of the same file.
                String id = "local:" + documentUri;
                result.add(new Song(id, title, artist, "Unknown Album", extensionOf(fileName), "", documentUri,
                        treeUri, "", fileName, System.currentTimeMillis(), 0).withBackendSource("local"));
            }
        }
    }

    private static boolean isAudio(DocumentFile file) {
        String type = file.getType();
        // The MIME type is checked first, and the extension list is the fallback when the type is
        // missing or is not audio. For example, a ".flac" file reported with a generic binary type
        // still counts.
        if (type != null && type.startsWith("audio/")) return true;
        String name = file.getName();
        if (name == null) return false;
        name = name.toLowerCase();
        return name.endsWith(".mp3")
                || name.endsWith(".m4a")
                || name.endsWith(".aac")
                || name.endsWith(".flac")
                || name.endsWith(".wav")
                || name.endsWith(".ogg")
                || name.endsWith(".opus");
    }

    private static String stripExtension(String name) {
        if (name == null || name.isEmpty()) return "Unknown title";
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name that starts with its only dot stays whole: ".mp3" stays ".mp3",
        // "song.mp3" becomes "song", and "song" has no dot (-1) and is returned unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extensionOf(String name) {
        if (name == null || name.isEmpty()) return "mp3";
        int dot = name.lastIndexOf('.');
        // "Song.FLAC" gives "flac". "song." has its dot as the last character, so it falls back to
        // "mp3", and "readme" (no dot) also gives "mp3".
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "mp3";
    }
}
