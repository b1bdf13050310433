/*
 * Stand-in for the news app's content server (R.string.baseUrl, http://127.0.0.1:8787/) and the
 * feeds its publication config points at. Serves the files of the content folder it is given the
 * way WeatherServer does (path -> file, ".json" added to a name without extension, Last-Modified
 * from the file), so:
 * - GET publication/<pubId>?limit=0&device=android&version=... -> publication/<pubId>.json;
 * - GET category/<id>?device=... -> category/<id>.json (a section's stories);
 * - GET category?parent_id=<id>&device=... -> category/gallery/<id>.json (the photos of gallery <id>);
 * - RSS feeds, breaking news, live TV XML, alert table, weather: the files the config URLs name;
 * - GET search/<word>[/<word>...] -> an RSS feed, built on each request, of the stories in
 *   category/*.json whose title or description holds every word (case ignored).
 * - GET push/<anything> (the received/opened URLs a push message carries) -> 204, and the
 *   request (path and query) is added to pushAnalytics.
 * Login (a POST over HTTPS in LoginManager) is not answered here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsServer extends WeatherServer {

    /** The port R.string.baseUrl names. */
    public static final int PORT = 8787;

    private final File folder;

    /** The push analytics requests (path and query) received so far. */
    public final List<String> pushAnalytics = new CopyOnWriteArrayList<>();

    public NewsServer(File folder) {
        super(folder);
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/push/")) {
            pushAnalytics.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (!path.startsWith("/search/")) {
            super.handle(exchange);
            return;
        }
        byte[] body;
        try {
            body = search(path.substring("/search/".length()).toLowerCase().split("/"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    @Override
    protected File resolve(String path, String query) {
        String prefix = "parent_id=";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(prefix)) {
                return super.resolve(path + "/gallery/" + pair.substring(prefix.length()), null);
            }
        }
        return super.resolve(path, query);
    }

    private byte[] search(String[] words) throws IOException, JSONException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n");
        Set<String> found = new HashSet<>();
        File[] files = new File(folder, "category").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONArray items = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("response").getJSONArray("content");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String text = (item.optString("title") + " " + item.optString("description")).toLowerCase();
                boolean matches = true;
                for (String word : words) {
                    matches &= text.contains(word);
                }
                if (matches && found.add(item.optString("assetid"))) {
                    rss.append("<item>");
                    for (String[] tag : new String[][]{{"title", "title"}, {"description", "description"}, {"link", "uri"},
                            {"guid", "assetid"}, {"author", "author"}, {"content", "content"}, {"paid", "paid"}, {"share_url", "share_url"}}) {
                        rss.append('<').append(tag[0]).append('>').append(escape(item.optString(tag[1])))
                                .append("</").append(tag[0]).append('>');
                    }
                    rss.append("<enclosure url=\"").append(escape(item.optString("icon_uri"))).append("\"/></item>\n");
                }
            }
        }
        return rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
