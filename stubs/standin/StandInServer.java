// Base of the stand-ins for the servers that cannot be had here: an HTTP server on 127.0.0.1
// whose requests go to handle().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public abstract class StandInServer {
    private final int requestedPort;
    private final String tag;
    private HttpServer server;
    private ExecutorService pool;

    StandInServer(int port, String tag) {
        requestedPort = port;
        this.tag = tag;
    }

    public synchronized void start() throws IOException {
        pool = Http.pool();
        server = Http.listen(requestedPort, tag, this::handle, pool);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    abstract void handle(HttpExchange ex) throws IOException;
}
