package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the track arrays name (a live stream's status page, a remote
 * list to expand, a downloadable track): a local HTTP server on localhost:8765 that serves the
 * files under stubs/www. A missing file answers 404; "?slow" sends the file in small pieces with
 * pauses, so a download can be cancelled while it runs.
 */
public final class StubServer {
    public static final int PORT = 8765;
    private static HttpServer server;

    private StubServer() {}

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (java.net.BindException e) {
            // Robolectric loads this class once per sandbox: the first copy already serves.
            return;
        }
        server.createContext("/", StubServer::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File root = new File(System.getProperty("stubs.www", "stubs/www")).getAbsoluteFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html"
                : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        boolean slow = "slow".equals(exchange.getRequestURI().getQuery());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath());
             OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[slow ? 256 : 8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                if (slow) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
