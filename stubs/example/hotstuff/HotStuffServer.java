/*
 * Stand-in for the Hot Stuff server at hotstuff.example: a static file server over a folder
 * (stubs/hotstuff: the timecode at /android/, the page at /android/dianaphoto) on this machine's
 * loopback. The JVM setting -Djdk.net.hosts.file=stubs/hotstuff/hosts points the app's URLs at it.
 */
package example.hotstuff;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HotStuffServer {
    /**
     * Serves the files under root on the port; a path ending in / serves that folder's index.html.
     */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
            int status = file.isFile() ? 200 : 404;
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
