// The stand-in servers' shared part: an HTTP server on 127.0.0.1 to which each adds its own paths.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LocalHttpServer {
    private HttpServer server;
    private ExecutorService executor;

    /** Binds 127.0.0.1 on the port (0 = a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        addContexts(server);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    int port() {
        return server.getAddress().getPort();
    }

    abstract void addContexts(HttpServer server);
}
