/*
 * Stores song audio and cover images under app-private "music_cache" and "cover_cache" folders,
 * and finds lyrics for songs. musicFile turns a song's id and suffix into its cache path. The
 * cached check, delete, .lrc lookup and embedded-lyrics read all use that path, so changing the
 * naming rule leaves existing files unreachable. Downloads stream an HTTP body into a sibling
 * ".part" file and rename it over the target only after the whole body is written; a failure
 * deletes the partial file. Embedded lyrics are read with jaudiotagger from the cached file first,
 * then from the song's file or content source URI.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

final class SongCacheManager {
    /**
     * Only the application context is kept, so the manager holds no reference to an Activity
     * passed to the constructor.
     */
    private final Context appContext;

    /**
     * downloadSong calls this once with 0 before reading, then after each written chunk;
     * totalBytes is the response's content length, or -1 when the server sends none.
     */
    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * downloadSong polls this after connecting, before each chunk is written and before the final
     * rename; true aborts with InterruptedIOException.
     */
    interface CancelToken {
        boolean isCancelled();
    }

    SongCacheManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * A zero-length file counts as not cached.
     */
    boolean isSongCached(Song song) {
        File file = musicFile(song);
        return file.exists() && file.length() > 0;
    }

    /**
     * Creates the cache folder as a side effect. Non-alphanumerics are stripped from the suffix
     * and a missing suffix gives "mp3": id "42", suffix "m4a" gives "42.m4a", and a null suffix
     * gives "42.mp3".
     */
    File musicFile(Song song) {
        File folder = new File(appContext.getFilesDir(), "music_cache");
        if (!folder.exists()) folder.mkdirs();
        String ext = song.suffix != null && !song.suffix.isEmpty() ? song.suffix : "mp3";
        return new File(folder, cacheBaseName(song.id) + "." + ext.replaceAll("[^A-Za-z0-9]", ""));
    }

    /**
     * Ids holding a slash, backslash or NUL are replaced by their md5 so the name stays one plain
     * entry inside the folder; other ids are used as-is, and a null id becomes "null".
     */
    private static String cacheBaseName(String id) {
        if (id != null && (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.indexOf('\0') >= 0)) {
            return AppUtil.md5(id);
        }
        return String.valueOf(id);
    }

    File findLrcFile(Song song) {
        if (song == null) return null;
        File audioFile = musicFile(song);
        // The regex drops only the last extension, so "42.mp3" becomes "42.lrc".
        File sameName = new File(audioFile.getParent(), audioFile.getName().replaceFirst("\\.[^.]+$", "") + ".lrc");
        if (sameName.exists()) return sameName;

        if (song.sourceUri != null && !song.sourceUri.isEmpty()) {
            Uri sourceUri = Uri.parse(song.sourceUri);
            if ("file".equalsIgnoreCase(sourceUri.getScheme()) && sourceUri.getPath() != null) {
                File sourceLrc = new File(sourceUri.getPath().replaceFirst("\\.[^.]+$", "") + ".lrc");
                if (sourceLrc.exists()) return sourceLrc;
            }
        }
        if (song.fileName != null) {
            String base = song.fileName.replaceFirst("\\.[^.]+$", "");
            File cacheLrc = new File(audioFile.getParent(), base + ".lrc");
            if (cacheLrc.exists()) return cacheLrc;
        }
        return null;
    }

    /**
     * Only letters, digits, dot, underscore and hyphen are kept from the key, so keys such as
     * "a/b" and "ab" map to the same file.
     */
    File coverFile(String key) {
        File folder = new File(appContext.getFilesDir(), "cover_cache");
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, key.replaceAll("[^A-Za-z0-9._-]", "") + ".jpg");
    }

    long musicCacheBytes() {
        return AppUtil.folderSize(new File(appContext.getFilesDir(), "music_cache"));
    }

    /**
     * Returns false when nothing was cached or the delete fails.
     */
    boolean deleteSongCache(Song song) {
        File file = musicFile(song);
        return file.exists() && file.delete();
    }

    /**
     * Returns the number of files removed, ".part" leftovers included.
     */
    int clearMusicCache() {
        return deleteFilesIn(new File(appContext.getFilesDir(), "music_cache"));
    }

    void downloadSong(Song song, String url, ProgressListener listener) throws Exception {
        downloadSong(song, url, listener, null);
    }

    void downloadSong(Song song, String url, ProgressListener listener,
                      CancelToken cancelToken) throws Exception {
        File target = musicFile(song);
        // Download into a ".part" file and only rename it once complete.
        File temp = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.connect();
            // Checked before the status code so a cancel during connect skips reading the body.
            if (cancelToken != null && cancelToken.isCancelled()) {
                throw new InterruptedIOException("Cancelled");
            }
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // -1 means the length is unknown and is passed to the listener as is.
            long total = connection.getContentLengthLong();
            long soFar = 0;
            listener.onProgress(0, total);
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    output.write(buffer, 0, read);
                    soFar += read;
                    listener.onProgress(soFar, total);
                }
            }
            if (cancelToken != null && cancelToken.isCancelled()) {
                throw new InterruptedIOException("Cancelled");
            }
            // The old file must go before the rename; if it can't be deleted, the catch below
            // removes the new ".part" and the old cache stays in place.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("Cannot replace old cache");
            }
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("Cannot finish cache file");
            }
        } catch (Exception error) {
            // Cancellation, HTTP errors and I/O failures all pass through here, so no partial
            // ".part" file survives; the original exception is rethrown unchanged.
            temp.delete();
            throw error;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Follows the same ".part"-then-rename steps as downloadSong, with no progress or cancel. A
     * failed delete of the old cover is not checked here; the rename failure reports it.
     */
    void downloadCover(String cacheKey, String url) throws Exception {
        File target = coverFile(cacheKey);
        File temp = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.connect();
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("Cannot finish cover file");
            }
        } catch (Exception error) {
            temp.delete();
            throw error;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns "" for a null song, when no source has lyrics, or on any exception, so callers only
     * need to test for emptiness.
     */
    String loadEmbeddedLyrics(Song song) {
        try {
            if (song == null) return "";
            String lyrics = readLyricsFromFile(musicFile(song));
            if (!lyrics.isEmpty()) return lyrics;

            if (song.sourceUri != null && !song.sourceUri.isEmpty()) {
                Uri sourceUri = Uri.parse(song.sourceUri);
                if ("file".equalsIgnoreCase(sourceUri.getScheme())) {
                    // A null path becomes a File that doesn't exist, which readLyricsFromFile
                    // turns into "".
                    String path = sourceUri.getPath() == null ? "" : sourceUri.getPath();
                    lyrics = readLyricsFromFile(new File(path));
                    if (!lyrics.isEmpty()) return lyrics;
                } else if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
                    // Content URIs are copied to a temporary file so the tag reader can open them.
                    String ext = song.suffix == null || song.suffix.isEmpty() ? "mp3" : song.suffix;
                    // Named from the md5 of the id inside the cache dir, and deleted in the
                    // finally whether or not the copy or read succeeded.
                    File temp = new File(appContext.getCacheDir(), "lyrics_" + AppUtil.md5(song.id) + "." + ext.replaceAll("[^A-Za-z0-9]", ""));
                    try {
                        if (copyUriToFile(sourceUri, temp)) {
                            lyrics = readLyricsFromFile(temp);
                            if (!lyrics.isEmpty()) return lyrics;
                        }
                    } finally {
                        temp.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private String readLyricsFromFile(File file) {
        // Missing or empty files are skipped before jaudiotagger is called.
        if (file == null || !file.exists() || file.length() == 0) return "";
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile == null ? null : audioFile.getTag();
            if (tag == null) return "";
            String lyrics = tag.getFirst(FieldKey.LYRICS);
            // Lyrics that are only whitespace count as none; anything else is returned trimmed.
            return lyrics == null || lyrics.trim().isEmpty() ? "" : lyrics.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean copyUriToFile(Uri uri, File target) {
        // The output file is opened before the null check, so the target exists even when false is
        // returned; loadEmbeddedLyrics deletes it afterwards.
        try (InputStream input = appContext.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) return false;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Deletes only regular files directly in the folder; subfolders are left. Returns how many
     * deletes succeeded, 0 for a missing or unlistable folder.
     */
    private int deleteFilesIn(File folder) {
        if (folder == null || !folder.exists()) return 0;
        File[] files = folder.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.delete()) count++;
        }
        return count;
    }
}
