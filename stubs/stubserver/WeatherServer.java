/*
 * Stand-in for the weather servers that com.bradanor.velocityweather calls (data API hosts,
 * shared-key auth, NEXRAD/drop-pin stations and legends hosts). A small HTTP server on loopback
 * (any free port) that answers every request from the files of the folder it is given:
 * - the request path maps to <folder>/<path>; leading path segments that name no entry of the
 *   folder (such as "v1" or the API key) are dropped first, and ".json" is appended to a last
 *   segment that has no extension: GET /KEY/reports/airport/all -> <folder>/reports/airport/all.json;
 * - page N (query parameter page=N, N > 1) is the file with ".pageN" before its extension:
 *   reports/lsr/all.page2.json; "from" is not looked at;
 * - POST is answered the same way: the auth exchange POST /<keyCode>/sharedkey is answered by
 *   <folder>/<keyCode>/sharedkey.json, and an unknown key code gets 404;
 * - a missing file gets 404; a file is sent with its Last-Modified date.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class WeatherServer implements HttpHandler {

    private final File folder;
    private HttpServer server;

    public WeatherServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free loopback port and returns the host URL, e.g. "http://127.0.0.1:40123/". */
    public String start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: any free one) and returns the host URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = resolve(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
        byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.getResponseHeaders().set("Content-Type", file != null && file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        if (body != null) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    protected File resolve(String path, String query) {
        String[] segments = path.replaceAll("^/+", "").split("/");
        int first = 0;
        while (first < segments.length - 1 && !new File(folder, segments[first]).exists()) {
            first++;
        }
        String name = segments[segments.length - 1];
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? ".json" : name.substring(dot);
        String page = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("page=") && !pair.equals("page=1")) {
                page = pair.substring(5);
            }
        }
        StringBuilder relative = new StringBuilder();
        for (int i = first; i < segments.length - 1; i++) {
            relative.append(segments[i]).append('/');
        }
        relative.append(base).append(page == null ? "" : ".page" + page).append(extension);
        return new File(folder, relative.toString());
    }
}
