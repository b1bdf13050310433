/*
 * Stand-in for the alerts servers that com.sybemex.forecastsdk.controllers.ServerApi calls: the
 * shared-key auth (POST .../<appkey>/sharedkey) and the subscriber API (alerts-v2, /v2/<accessKey>/...).
 * A small HTTP server on loopback (any free port) answering from the folder it is given:
 * - apps.json {"<app key>": "<open shared key secret>"}: the apps that may get access keys;
 * - subscriptions.json {"subscriptions": [{alert_type_id, alert_type_xid, description, ...}]}: the alert
 *   types each location is offered, all subscribed until the app says otherwise;
 * - notices.json {"notices": [...]}: the notices every subscriber gets;
 * and from what the app stored in it, kept in memory: access keys, subscribers (register, status, token,
 * language, ping), their locations (create, list, update, delete) and subscriptions.
 * Every /v2/ request carries ts and sig = URL-safe base64 of HMAC-SHA1(access key secret,
 * "GET\n<request path>\nts=<ts>"), as ServerApi signs it. An unknown access key gets {"error_code":800103},
 * a wrong signature 403, an unknown subscriber or location 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers every request on one handler: handle parses the body, answer routes on the path segments
 * and returns the JSON, and a Failure thrown anywhere inside carries its own status and body back
 * out. The two maps are the only in-memory state, and the JSON folder is read again on each
 * request that needs it. Because handle is synchronized, requests never touch those maps or the
 * stored JSON objects at the same time. A client must POST to a sharedkey path first; every /v2/
 * request needs an access key issued that way.
 */
public class AlertsServer implements HttpHandler {

    private final File folder;
    /**
     * Access key to its secret, one pair added per successful sharedkey call and never removed, so
     * earlier keys stay valid.
     */
    private final Map<String, String> secrets = new HashMap<>();
    /**
     * Subscriber id to the stored subscriber object; routes below edit these objects in place.
     */
    private final Map<String, JsonObject> subscribers = new HashMap<>();
    private HttpServer server;

    public AlertsServer(File folder) {
        this.folder = folder;
    }

    /** Starts on a free loopback port and returns the host URL, e.g. "http://127.0.0.1:40123/". */
    public String start() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" sends every path to handle.
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(in);
            // A body that is not a JSON object becomes an empty one, so routes can call body.get
            // without a null check. The raw path is passed because the signature covers the path
            // as sent, while getQuery is already decoded.
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getQuery(), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (Exception e) {
            status = 400;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private JsonObject answer(String method, String path, String query, JsonObject body) throws Exception {
        // Leading slashes are stripped before splitting, so "/v2/K/subscriber/S/locations" gives
        // ["v2","K","subscriber","S","locations"]: parts[1] is the access key, parts[3] the
        // subscriber, parts[4] the resource, parts[5] and parts[6] the item and location id.
        String[] parts = path.replaceAll("^/+", "").split("/");
        // Any path ending in sharedkey is the auth call; the segment before it is the app key.
        if (parts[parts.length - 1].equals("sharedkey")) {
            JsonElement secret = read("apps.json").get(parts[parts.length - 2]);
            // JsonElement equality is used, so the body's secret must be the same JSON value as in
            // apps.json; a missing field gives null and fails the check.
            if (secret == null || !secret.equals(body.get("open_shared_key_secret"))) {
                throw new Failure(403, error("unknown app key or shared secret"));
            }
            JsonObject keys = new JsonObject();
            keys.addProperty("key", UUID.randomUUID().toString().replace("-", ""));
            keys.addProperty("secret", UUID.randomUUID().toString().replace("-", ""));
            secrets.put(keys.get("key").getAsString(), keys.get("secret").getAsString());
            return keys;
        }
        // /v2/<accessKey>/subscriber/<id>/...
        if (!secrets.containsKey(parts[1])) {
            JsonObject invalidKey = new JsonObject();
            invalidKey.addProperty("error_code", 800103);
            throw new Failure(401, invalidKey);
        }
        Map<String, String> params = new HashMap<>();
        // Each pair is split at its first '=', so "sig=abc=" gives key "sig" and value "abc=",
        // keeping base64 padding. With no query the one empty pair maps "" to "", and ts and sig
        // stay null.
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secrets.get(parts[1]).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The message always starts with "GET" whatever the method, and the URL-safe encoder keeps
        // padding: a 20-byte HMAC-SHA1 encodes to 28 characters ending in one '='. A missing ts is
        // signed as "ts=null".
        String expected = Base64.getUrlEncoder().encodeToString(mac.doFinal(("GET\n" + path + "\nts=" + params.get("ts")).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(params.get("sig"))) {
            throw new Failure(403, error("bad signature"));
        }
        JsonObject answer = new JsonObject();
        // No subscriber id segment means registration.
        if (parts.length < 4 || parts[3].isEmpty()) {
            answer.add("subscriber", register(body));
            return answer;
        }
        JsonObject subscriber = subscribers.get(parts[3]);
        if (subscriber == null) {
            throw new Failure(404, error("no such subscriber"));
        }
        JsonArray locations = subscriber.getAsJsonArray("locations");
        String what = parts.length > 4 ? parts[4] : "";
        String item = parts.length > 5 ? parts[5] : null;
        // Every subscriber gets the same notices file, for any method.
        if (what.equals("notices")) {
            return read("notices.json");
        } else if (what.equals("locations") && item == null && method.equals("POST")) {
            JsonArray added = new JsonArray();
            for (JsonElement location : body.getAsJsonArray("locations")) {
                JsonObject stored = location.getAsJsonObject().deepCopy();
                stored.addProperty("location_id", UUID.randomUUID().toString());
                // The file is parsed again for each location, so every location owns its own
                // subscription objects and toggling one leaves the others unchanged.
                stored.add("subscriptions", read("subscriptions.json").get("subscriptions"));
                locations.add(stored);
                added.add(stored);
            }
            answer.add("locations", added);
        } else if (what.equals("locations") && item == null) {
            answer.add("locations", locations);
        } else if (what.equals("locations") && item.equals("subscriptions") && parts.length > 6) {
            JsonObject profile = new JsonObject();
            profile.add("subscriptions", location(locations, parts[6]).get("subscriptions"));
            answer.add("subscription_profile", profile);
        } else if (what.equals("locations") && item.equals("subscriptions")) {
            for (JsonElement profile : body.getAsJsonArray("subscription_profiles")) {
                JsonObject location = location(locations, profile.getAsJsonObject().get("location_id").getAsString());
                for (JsonElement change : profile.getAsJsonObject().getAsJsonArray("subscriptions")) {
                    for (JsonElement offered : location.getAsJsonArray("subscriptions")) {
                        if (offered.getAsJsonObject().get("alert_type_id").getAsString().equals(change.getAsJsonObject().get("alert_type_id").getAsString())) {
                            offered.getAsJsonObject().add("is_subscribed", change.getAsJsonObject().get("is_subscribed"));
                        }
                    }
                }
            }
            answer.add("subscription_profiles", body.get("subscription_profiles"));
        } else if (what.equals("locations")) {
            JsonObject location = location(locations, item);
            if (method.equals("DELETE")) {
                locations.remove(location);
            } else {
                body.entrySet().forEach(e -> location.add(e.getKey(), e.getValue()));
            }
            answer.add("location", location);
        } else {
            // PUT subscriber/<id> (status, delivery token, language, old access key) and POST .../ping
            body.entrySet().forEach(e -> subscriber.add(e.getKey(), e.getValue()));
            // The locations array is put back after the merge, so a body field named locations
            // cannot replace the stored list.
            subscriber.add("locations", locations);
            answer.add("subscriber", subscriber);
        }
        return answer;
    }

    /** A device registering again (same device id and app key) gets its subscriber back, with its locations. */
    private JsonObject register(JsonObject body) {
        for (JsonObject subscriber : subscribers.values()) {
            if (Objects.equals(subscriber.get("device_id"), body.get("device_id")) && Objects.equals(subscriber.get("application_appkey"), body.get("application_appkey"))) {
                subscriber.add("delivery_token", body.get("delivery_token"));
                return subscriber;
            }
        }
        JsonObject subscriber = body.deepCopy();
        subscriber.addProperty("subscriber_id", UUID.randomUUID().toString());
        subscriber.addProperty("status", "inactive");
        subscribers.put(subscriber.get("subscriber_id").getAsString(), subscriber);
        return subscriber;
    }

    /**
     * A linear search returning the stored object itself, so callers' edits write through; no
     * match throws a 404 Failure.
     */
    private static JsonObject location(JsonArray locations, String id) throws Failure {
        for (JsonElement location : locations) {
            if (location.getAsJsonObject().get("location_id").getAsString().equals(id)) {
                return location.getAsJsonObject();
            }
        }
        throw new Failure(404, error("no such location"));
    }

    /**
     * Reads from disk on each call, so edits to the folder apply to the next request; a missing
     * file or a non-object top level ends in a 400.
     */
    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /**
     * A checked exception used only to carry an HTTP status and JSON body up to handle.
     */
    private static class Failure extends Exception {
        final int status;
        final JsonObject body;

        Failure(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
