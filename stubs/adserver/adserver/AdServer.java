/*
 * Stand-in for the outside ad server that com.cytevio talks to: a small HTTP server on port 80 of
 * this machine (stubs/hosts points ads.example here). The ping path of CyteVio.ADSHOME answers
 * with the ad in the JSON file named at the start, read anew for each request; the click path of
 * ShowPush.ADSHOMECLICK answers an empty 200. Each request's query is printed.
 * Start: java stubs/adserver/adserver/AdServer.java stubs/ad.json
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
    /** Path and query of each request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public AdServer(Path adFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/ads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String request = path + "?" + exchange.getRequestURI().getRawQuery();
            requests.add(request);
            System.out.println("ad server: " + request);
            byte[] body = path.equals("/ads/") ? Files.readAllBytes(adFile) : new byte[0];
            int status = path.equals("/ads/") || path.equals("/ads/x.php") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Path.of(args[0]));
        System.out.println("ad server: listening on 127.0.0.1:80, ad from " + args[0]);
    }
}
