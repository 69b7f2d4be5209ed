// Stand-in for the broadcasters' stream servers, which can't be reached here: a small HTTP server
// on this machine that serves the files of this folder (each channel's live HLS playlist, its
// MPEG-TS segments and the logos) at the addresses that chBelarus names.
package streams;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StreamServer {

    public static final int PORT = 18093;
    private static final Path DIR = Paths.get("stubs", "streams").toAbsolutePath();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        // Repeated calls reuse the first server, which is never stopped.
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // Paths that leave the folder, or that name no regular file, get a 404 with no body.
            if (!file.startsWith(DIR) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u8")
                    ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t" : "image/png");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
