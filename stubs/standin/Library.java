// Library index for the stand-in music server (MusicServer, standing in for a Subsonic-API or
// Jellyfin/Emby server): scans a folder of audio files once and holds its songs, albums and
// playlists, read with jaudiotagger.
//
// - Songs: every file under the folder (recursively, hidden names skipped) with an audio extension
//   below. Tags give title, artist, album, album artist, track, disc and year; the audio header
//   gives duration and bit rate. Fallbacks: title = file name without extension, album = name of
//   the folder holding the file, no artist. Id = md5 hex of the path relative to the folder.
// - Albums: songs grouped by album name + album artist (the album-artist tag, else the artist).
//   Id = md5 hex of both. Tracks in disc, track, title order.
// - Playlists: every *.m3u / *.m3u8 file under the folder (read as UTF-8). Name = file name without
//   extension; each line not blank and not starting with '#' is a path relative to the m3u file's
//   folder (or absolute) of a song under the music folder; other lines are skipped.
//   Id = md5 hex of "playlist:" + the m3u file's relative path.
// - Cover art: the artwork embedded in a song's tags, read again on each request.
package standin;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.LocalHttpServer.md5;

final class Library {
    /** Extension (lower case) to Content-Type. */
    private static final Map<String, String> AUDIO_TYPES = new HashMap<>();

    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("opus", "audio/ogg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("aac", "audio/aac");
        AUDIO_TYPES.put("wav", "audio/wav");
        AUDIO_TYPES.put("aif", "audio/aiff");
        AUDIO_TYPES.put("aiff", "audio/aiff");
        AUDIO_TYPES.put("wma", "audio/x-ms-wma");
    }

    static final class Track {
        String id;
        String relPath;
        File file;
        String title;
        String artist = "";
        String album;
        String albumArtist = "";
        String suffix;
        String contentType;
        long size;
        int duration;
        int bitRate;
        int track;
        int disc;
        int year;
        boolean hasArt;
        AlbumEntry albumEntry;
    }

    static final class AlbumEntry {
        String id;
        String name;
        String artist;
        int duration;
        final List<Track> tracks = new ArrayList<>();
        /** First track with embedded artwork, or null. */
        Track artTrack;
    }

    static final class PlaylistEntry {
        String id;
        String name;
        int duration;
        final List<Track> tracks = new ArrayList<>();
    }

    final File root;
    /** Every song, by album name, album artist, disc, track, title and path. */
    final List<Track> tracks = new ArrayList<>();
    final Map<String, Track> trackById = new HashMap<>();
    /** Albums by name (case-insensitive), then artist. */
    final List<AlbumEntry> albums = new ArrayList<>();
    final Map<String, AlbumEntry> albumById = new HashMap<>();
    /** Playlists by name (case-insensitive). */
    final List<PlaylistEntry> playlists = new ArrayList<>();
    final Map<String, PlaylistEntry> playlistById = new HashMap<>();

    private Library(File root) {
        this.root = root.getAbsoluteFile();
    }

    static Library scan(File musicDir) {
        Library library = new Library(musicDir);
        List<File> m3uFiles = new ArrayList<>();
        library.walk(library.root, m3uFiles);
        library.groupAlbums();
        Map<String, Track> byRelPath = new HashMap<>();
        for (Track t : library.tracks) byRelPath.put(t.relPath, t);
        for (File m3u : m3uFiles) library.readPlaylist(m3u, byRelPath);
        library.playlists.sort(Comparator.comparing((PlaylistEntry p) -> p.name, String.CASE_INSENSITIVE_ORDER));
        return library;
    }

    /** The embedded artwork of the track, or null when it has none or cannot be read. */
    static synchronized Artwork artwork(Track track) {
        try {
            Tag tag = AudioFileIO.read(track.file).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            if (art == null || art.getBinaryData() == null || art.getBinaryData().length == 0) return null;
            return art;
        } catch (Exception e) {
            return null;
        }
    }

    private void walk(File dir, List<File> m3uFiles) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                walk(child, m3uFiles);
                continue;
            }
            String ext = extension(child.getName());
            if (ext.equals("m3u") || ext.equals("m3u8")) m3uFiles.add(child);
            else if (AUDIO_TYPES.containsKey(ext)) addTrack(child, ext);
        }
    }

    private void addTrack(File file, String ext) {
        Track t = new Track();
        t.file = file;
        t.relPath = relativePath(file);
        t.id = md5(t.relPath);
        t.suffix = ext;
        t.contentType = AUDIO_TYPES.get(ext);
        t.size = file.length();
        String baseName = file.getName().substring(0, file.getName().length() - ext.length() - 1);
        t.title = baseName;
        t.album = file.getParentFile().getName();
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioHeader header = audio.getAudioHeader();
            if (header != null) {
                t.duration = header.getTrackLength();
                t.bitRate = (int) header.getBitRateAsNumber();
            }
            Tag tag = audio.getTag();
            if (tag != null) {
                t.title = firstNonEmpty(tag, FieldKey.TITLE, t.title);
                t.artist = firstNonEmpty(tag, FieldKey.ARTIST, "");
                t.album = firstNonEmpty(tag, FieldKey.ALBUM, t.album);
                t.albumArtist = firstNonEmpty(tag, FieldKey.ALBUM_ARTIST, "");
                t.track = leadingNumber(firstNonEmpty(tag, FieldKey.TRACK, ""));
                t.disc = leadingNumber(firstNonEmpty(tag, FieldKey.DISC_NO, ""));
                t.year = leadingNumber(firstNonEmpty(tag, FieldKey.YEAR, ""));
                Artwork art = tag.getFirstArtwork();
                t.hasArt = art != null && art.getBinaryData() != null && art.getBinaryData().length > 0;
            }
        } catch (Exception e) {
            // Unreadable header or tags: the file is still served, under its file-name fallbacks.
        }
        tracks.add(t);
        trackById.put(t.id, t);
    }

    private void groupAlbums() {
        Map<String, AlbumEntry> byKey = new LinkedHashMap<>();
        for (Track t : tracks) {
            String artist = t.albumArtist.isEmpty() ? t.artist : t.albumArtist;
            String key = t.album + "\u0000" + artist;
            AlbumEntry a = byKey.get(key);
            if (a == null) {
                a = new AlbumEntry();
                a.id = md5("album:" + key);
                a.name = t.album;
                a.artist = artist;
                byKey.put(key, a);
            }
            a.tracks.add(t);
            a.duration += t.duration;
            if (a.artTrack == null && t.hasArt) a.artTrack = t;
            t.albumEntry = a;
        }
        albums.addAll(byKey.values());
        albums.sort(Comparator.comparing((AlbumEntry a) -> a.name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(a -> a.artist, String.CASE_INSENSITIVE_ORDER));
        Comparator<Track> inAlbum = Comparator.comparingInt((Track t) -> t.disc)
                .thenComparingInt(t -> t.track)
                .thenComparing(t -> t.title, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(t -> t.relPath);
        for (AlbumEntry a : albums) {
            a.tracks.sort(inAlbum);
            albumById.put(a.id, a);
        }
        tracks.clear();
        for (AlbumEntry a : albums) tracks.addAll(a.tracks);
    }

    private void readPlaylist(File m3u, Map<String, Track> byRelPath) {
        List<String> lines;
        try {
            lines = Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        PlaylistEntry p = new PlaylistEntry();
        String relPath = relativePath(m3u);
        p.id = md5("playlist:" + relPath);
        p.name = m3u.getName().substring(0, m3u.getName().lastIndexOf('.'));
        for (String line : lines) {
            String entry = line.replace("\uFEFF", "").trim();
            if (entry.isEmpty() || entry.startsWith("#")) continue;
            File f = new File(entry.replace('\\', '/'));
            if (!f.isAbsolute()) f = new File(m3u.getParentFile(), entry.replace('\\', '/'));
            Track t = byRelPath.get(relativePath(f));
            if (t == null) continue;
            p.tracks.add(t);
            p.duration += t.duration;
        }
        playlists.add(p);
        playlistById.put(p.id, p);
    }

    private String relativePath(File file) {
        Path path = file.getAbsoluteFile().toPath().normalize();
        return root.toPath().normalize().relativize(path).toString().replace(File.separatorChar, '/');
    }

    private static String firstNonEmpty(Tag tag, FieldKey key, String fallback) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? fallback : value.trim();
        } catch (Exception e) {
            return fallback;
        }
    }

    /** "3/12" gives 3, "2001-05-01" gives 2001, anything else 0. */
    private static int leadingNumber(String text) {
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
