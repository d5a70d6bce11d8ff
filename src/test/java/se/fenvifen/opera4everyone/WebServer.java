package se.fenvifen.opera4everyone;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The test's HTTP server on localhost:8765, where default_opera_play_list_url points. It serves
 * the web stand-in's files from stubs/web, or, made with no root, answers 404 to everything.
 */
final class WebServer implements AutoCloseable {

    static final Path STAND_IN = Paths.get("stubs/web");

    private final HttpServer server;

    WebServer(Path root) throws IOException {
        // A backlog of 0 lets the system pick the default; if the port is taken, this throws
        // IOException.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        if (root != null) {
            server.createContext("/", exchange -> {
                // The leading slash is dropped before resolving, so /playlist.json maps to
                // stubs/web/playlist.json.
                final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
                final byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                // A length of -1 sends the 404 with no body; the response stream is still closed
                // so the exchange ends.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
        }
        server.start();
    }

    @Override public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
