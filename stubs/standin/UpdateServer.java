// Stands in for the update server that UpdateChecker asks (set -Dupdate.url=http://127.0.0.1:PORT/api/update).
// GET /api/update answers {version_name, release_notes, release_url} with the version, notes and
// link it is given (or last published), or 404 when it has no version.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.json.JSONObject;

public final class UpdateServer extends LocalHttpServer {
    private volatile String version;
    private volatile String notes;
    private volatile String link;

    /** A null or empty version makes every check answer 404 (nothing published). */
    public UpdateServer(String version, String notes, String link) {
        publish(version, notes, link);
    }

    /** What later checks are answered; a null or empty version withdraws it (404). */
    public void publish(String version, String notes, String link) {
        this.notes = notes == null ? "" : notes;
        this.link = link == null ? "" : link;
        this.version = version == null ? "" : version;
    }

    @Override
    void addContexts(HttpServer server) {
        server.createContext("/", this::handle);
    }

    /** Usage: UpdateServer PORT [VERSION [NOTES [LINK]]] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer PORT [VERSION [NOTES [LINK]]]");
            System.exit(2);
        }
        int port = new UpdateServer(args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "",
                args.length > 3 ? args[3] : "").start(Integer.parseInt(args[0]));
        System.out.println("-Dupdate.url=http://127.0.0.1:" + port + "/api/update");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status;
        if (!exchange.getRequestURI().getPath().equals("/api/update") || !exchange.getRequestMethod().equals("GET")) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        } else if (version.isEmpty()) {
            status = 404;
            body = "{\"error\":\"no release\"}";
        } else {
            status = 200;
            body = "{\"version_name\":" + JSONObject.quote(version) + ",\"release_notes\":" + JSONObject.quote(notes)
                    + ",\"release_url\":" + JSONObject.quote(link) + "}";
        }
        sendJson(exchange, status, body);
    }
}
