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
 * Every request is recorded in requests as "<method> <path and query>".
 * The same paths are also served over HTTPS on the next port (8788), with the self-signed certificate
 * for 127.0.0.1 in loopback.p12 beside this file (a client trusts it through context()), and these
 * POSTs, checked against the accounts of login/users.json
 * {"users":{"<name>":{"password", "refresh_token", "receipt", "products":[{id, subs_user_id, product_code, expire_date}]}}}:
 * - login (form username, password, pubname, device) -> {"result":"1","response":<products>}, or
 *   {"result":"0"} for an unknown name or a wrong password;
 * - authorize (JSON {"refresh_token"}, the piano authorisation) -> {"result":1, access_token,
 *   refresh_token, "response":<products>}, or {"result":0} for a token no account holds;
 * - account/create (form firstname, lastname, email, username, password, receipt) adds an account,
 *   account/receipt (form username, password, receipt) stores the receipt on one:
 *   {"success":true|false,"display":<message>}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NewsServer extends WeatherServer {

    /** The port R.string.baseUrl names. */
    public static final int PORT = 8787;

    private static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

    private final File folder;
    private HttpsServer https;

    /** The push analytics requests (path and query) received so far. */
    public final List<String> pushAnalytics = new CopyOnWriteArrayList<>();

    /** Every request received so far, as "<method> <path and query>" (e.g. "GET /video/6522.m3u8"). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public NewsServer(File folder) {
        super(folder);
        this.folder = folder;
    }

    /** Starts HTTP on the port and HTTPS on the next one (any free one for 0). */
    @Override
    public String start(int port) throws IOException {
        String url = super.start(port);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context()));
        https.createContext("/", this);
        https.start();
        return url;
    }

    @Override
    public void stop() {
        https.stop(0);
        super.stop();
    }

    /** TLS with the certificate of loopback.p12, for this server and for the clients that trust it. */
    public static SSLContext context() throws IOException {
        try (InputStream in = new FileInputStream("stubs/stubserver/loopback.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.startsWith("/push/")) {
            pushAnalytics.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if ("POST".equals(exchange.getRequestMethod()) && path.matches("/(login|authorize|account/create|account/receipt)")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                send(exchange, "application/json", account(path, body).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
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
        send(exchange, "text/xml", body);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private synchronized JSONObject account(String path, String body) throws IOException, JSONException {
        File file = new File(folder, "login/users.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject users = json.getJSONObject("users");
        if (path.equals("/authorize")) {
            String token = new JSONObject(body).optString("refresh_token");
            for (String name : users.keySet()) {
                JSONObject user = users.getJSONObject(name);
                if (token.equals(user.optString("refresh_token"))) {
                    return new JSONObject().put("result", 1).put("access_token", UUID.randomUUID().toString())
                            .put("refresh_token", token).put("response", user.getJSONArray("products"));
                }
            }
            return new JSONObject().put("result", 0);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        String name = form.getOrDefault("username", "");
        JSONObject user = users.optJSONObject(name);
        boolean known = user != null && user.getString("password").equals(form.get("password"));
        String receipt = form.get("receipt");
        if (path.equals("/login")) {
            return known ? new JSONObject().put("result", "1").put("response", user.getJSONArray("products"))
                    : new JSONObject().put("result", "0");
        }
        JSONObject answer = new JSONObject().put("success", false);
        if (path.equals("/account/create")) {
            if (user != null) {
                return answer.put("display", "The user name " + name + " is taken.");
            }
            users.put(name, new JSONObject().put("password", form.get("password")).put("receipt", receipt)
                    .put("products", new JSONArray()));
            answer.put("display", "Your account has been created.");
        } else if (!known) {
            return answer.put("display", "Incorrect username or password.");
        } else if (receipt == null || receipt.isEmpty() || receipt.equals("null")) {
            return answer.put("display", "No purchase to link.");
        } else {
            user.put("receipt", receipt);
            answer.put("display", "Your subscription is linked to " + name + ".");
        }
        Files.write(file.toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
        return answer.put("success", true);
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
