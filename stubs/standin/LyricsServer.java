// Stands in for the two lyrics web APIs the app calls (VKeysLyricsClient and OiapiLyricsClient),
// serving lyrics from the .lrc files in a folder it is given. Both dialects run on one server:
//   VKeys base URL:  http://127.0.0.1:PORT/vkeys   (GET /vkeys/search/song?word=, GET /vkeys/lyric?id=)
//   OIAPI base URL:  http://127.0.0.1:PORT/oiapi   (GET /oiapi?keyword=&limit=, GET /oiapi?id=&format=)
// Matching uses the file name only: "Artist - Title.lrc" gives artist and title; a name without
// " - " is a title with no artist. Files are found in the folder and its subfolders, re-read on
// every request. A "Artist - Title.yrc" beside it (word-timed text) is served as VKeys "yrc" and
// OIAPI format "qrc". A song's id is the first 16 hex digits of md5(its path in the folder).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LyricsServer extends LocalHttpServer {
    private final File folder;

    public LyricsServer(File folder) {
        this.folder = folder;
    }

    @Override
    void addContexts(HttpServer server) {
        server.createContext("/vkeys/", exchange -> handle(exchange, true));
        server.createContext("/oiapi", exchange -> handle(exchange, false));
    }

    /** Usage: LyricsServer FOLDER [PORT] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LyricsServer LRC_FOLDER [PORT]");
            System.exit(2);
        }
        int port = new LyricsServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("VKeys base URL: http://127.0.0.1:" + port + "/vkeys");
        System.out.println("OIAPI base URL: http://127.0.0.1:" + port + "/oiapi");
    }

    private void handle(HttpExchange exchange, boolean vkeys) throws IOException {
        try {
            if (vkeys) vkeys(exchange);
            else oiapi(exchange);
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private void vkeys(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject out = new JSONObject();
        if (path.equals("/vkeys/search/song")) {
            JSONArray list = new JSONArray();
            for (Entry entry : search(query.get("word"), Integer.MAX_VALUE)) {
                JSONObject item = new JSONObject();
                item.put("id", entry.id);
                item.put("song", entry.title);
                item.put("singer", entry.artist);
                list.put(item);
            }
            out.put("code", 200);
            out.put("data", list);
        } else if (path.equals("/vkeys/lyric")) {
            Entry entry = byId(query.get("id"));
            if (entry == null) {
                out.put("code", 404);
                out.put("message", "no lyric for this id");
            } else {
                JSONObject data = new JSONObject();
                data.put("lrc", readText(entry.lrc));
                data.put("yrc", entry.yrc == null ? "" : readText(entry.yrc));
                out.put("code", 200);
                out.put("data", data);
            }
        } else {
            sendError(exchange, 404, "not found");
            return;
        }
        sendJson(exchange, 200, out);
    }

    private void oiapi(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/oiapi")) {
            sendError(exchange, 404, "not found");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject out = new JSONObject();
        if (query.containsKey("keyword")) {
            int limit = parseInt(query.get("limit"), 10);
            JSONArray list = new JSONArray();
            for (Entry entry : search(query.get("keyword"), limit)) {
                JSONObject item = new JSONObject();
                item.put("id", entry.id);
                item.put("name", entry.title);
                JSONArray singers = new JSONArray();
                if (!entry.artist.isEmpty()) singers.put(entry.artist);
                item.put("singer", singers);
                list.put(item);
            }
            out.put("code", 1);
            out.put("message", "ok");
            out.put("data", list);
        } else if (query.containsKey("id")) {
            Entry entry = byId(query.get("id"));
            if (entry == null) {
                out.put("code", 0);
                out.put("message", "no lyric for this id");
            } else {
                String format = query.containsKey("format") ? query.get("format").toLowerCase(Locale.US) : "lrc";
                String content = "";
                if (format.equals("lrc")) content = readText(entry.lrc);
                else if (format.equals("qrc") && entry.yrc != null) content = readText(entry.yrc);
                JSONObject data = new JSONObject();
                data.put("content", content);
                out.put("code", 1);
                out.put("message", "ok");
                out.put("data", data);
            }
        } else {
            out.put("code", 0);
            out.put("message", "keyword or id is required");
        }
        sendJson(exchange, 200, out);
    }

    /**
     * Entries ranked by how many words of the text occur in "title artist" (case-insensitive),
     * those matching no word left out; ties keep file-name order.
     */
    private List<Entry> search(String text, int limit) {
        String[] words = (text == null ? "" : text.toLowerCase(Locale.ROOT).trim()).split("\\s+");
        List<Entry> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Entry entry : scan()) {
            String hay = (entry.title + " " + entry.artist).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                if (!word.isEmpty() && hay.contains(word)) score++;
            }
            if (score == 0) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            hits.add(at, entry);
            scores.add(at, score);
        }
        return hits.size() > limit ? hits.subList(0, Math.max(0, limit)) : hits;
    }

    private Entry byId(String id) {
        if (id == null) return null;
        for (Entry entry : scan()) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    private List<Entry> scan() {
        List<Entry> out = new ArrayList<>();
        scanInto(folder, "", out);
        out.sort((a, b) -> a.relative.compareTo(b.relative));
        return out;
    }

    private void scanInto(File dir, String prefix, List<Entry> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                scanInto(file, prefix + name + "/", out);
            } else if (name.toLowerCase(Locale.ROOT).endsWith(".lrc")) {
                String base = name.substring(0, name.length() - 4);
                int dash = base.indexOf(" - ");
                String artist = dash > 0 ? base.substring(0, dash).trim() : "";
                String title = dash > 0 ? base.substring(dash + 3).trim() : base.trim();
                File yrc = new File(dir, base + ".yrc");
                out.add(new Entry(md5(prefix + name).substring(0, 16), prefix + name, title, artist,
                        file, yrc.isFile() ? yrc : null));
            }
        }
    }

    private static String readText(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, "{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}");
    }

    private static final class Entry {
        final String id;
        final String relative;
        final String title;
        final String artist;
        final File lrc;
        final File yrc;

        Entry(String id, String relative, String title, String artist, File lrc, File yrc) {
            this.id = id;
            this.relative = relative;
            this.title = title;
            this.artist = artist;
            this.lrc = lrc;
            this.yrc = yrc;
        }
    }
}
