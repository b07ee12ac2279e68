// A small working replacement of the proximity server for tests and the example, built on the JDK's
// com.sun.net.httpserver. It checks Basic auth, serves settings and the nearby inventory from a JSON
// data file, answers hits with their creatives, and records hits, clicks, taps and vault keys.
package co.solvania.proximity.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProximityServer {
    private static final double EARTH_RADIUS = 6371000;
    private static final String CLICK = "track/click/";
    private static final Set<String> POSTS =
            Set.of("app/settings", "inventory/nearby", "track/hit", "track/tap", "vault");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject data;
    private final List<JsonObject> hits = new ArrayList<>();
    private final List<Long> clicks = new ArrayList<>();
    private final List<JsonObject> taps = new ArrayList<>();
    private final List<String> vaultKeys = new ArrayList<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, JsonObject> lastBodies = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** A status code and a JSON body to send. */
    private record Answer(int code, JsonObject body) {}

    public ProximityServer(Path dataFile) throws IOException {
        this(readData(dataFile));
    }

    /** Keeps the given object (not a copy): edits to it show in later answers. */
    public ProximityServer(JsonObject data) {
        this.data = data;
    }

    public static JsonObject readData(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
    }

    /** Binds the loopback address on a free port; returns the base URL, ending in "/". */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "proximity-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        String host = loopback.getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        baseUrl = "http://" + host + ":" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized List<JsonObject> hits() { return copies(hits); }

    public synchronized List<Long> clicks() { return new ArrayList<>(clicks); }

    public synchronized List<JsonObject> taps() { return copies(taps); }

    public synchronized List<String> vaultKeys() { return new ArrayList<>(vaultKeys); }

    /** Authorised requests that reached a path ("app/settings", ..., "track/click" for all clicks). */
    public synchronized int requestCount(String path) { return counts.getOrDefault(path, 0); }

    public synchronized JsonObject lastBody(String path) {
        JsonObject body = lastBodies.get(path);
        return body == null ? null : body.deepCopy();
    }

    // Reads the request outside the lock, answers under it, then writes the answer.
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Answer answer = answer(ex.getRequestMethod(), path,
                    ex.getRequestHeaders().getFirst("Authorization"),
                    new String(body, StandardCharsets.UTF_8));
            byte[] out = GSON.toJson(answer.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer.code(), out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private synchronized Answer answer(String method, String path, String auth, String text) {
        if (!authorised(auth)) return error(401, "unauthorized");
        if (path.startsWith(CLICK)) {
            if (!method.equals("GET")) return error(405, "method not allowed");
            count("track/click");
            return click(path.substring(CLICK.length()));
        }
        if (!POSTS.contains(path)) return error(404, "not found");
        if (!method.equals("POST")) return error(405, "method not allowed");
        count(path);
        try {
            JsonObject body = JsonParser.parseString(text).getAsJsonObject();
            lastBodies.put(path, body);
            switch (path) {
                case "app/settings": return ok(data.getAsJsonObject("settings").deepCopy());
                case "inventory/nearby": return nearby(body);
                case "track/hit": return hit(body);
                case "track/tap": return tap(body);
                default: return vault(body);
            }
        } catch (RuntimeException e) { // unparsable body, missing or mistyped field
            return error(400, "bad request");
        }
    }

    private boolean authorised(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String expected = data.get("api_id").getAsString() + ":" + data.get("api_secret").getAsString();
        try {
            byte[] given = Base64.getDecoder().decode(auth.substring(6).trim());
            return expected.equals(new String(given, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Answer nearby(JsonObject body) {
        JsonElement location = body.get("location");
        if (location == null || !location.isJsonObject()) return error(400, "location required");
        double lat = location.getAsJsonObject().get("latitude").getAsDouble();
        double lng = location.getAsJsonObject().get("longitude").getAsDouble();
        double range = data.get("range").getAsDouble();
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("inventory")) {
            JsonObject item = e.getAsJsonObject();
            double d = distance(lat, lng,
                    item.get("latitude").getAsDouble(), item.get("longitude").getAsDouble());
            if (d <= range) {
                JsonObject copy = item.deepCopy();
                copy.addProperty("distance", d);
                found.add(copy);
            }
        }
        JsonObject out = new JsonObject();
        out.add("inventory", found);
        out.add("threshold", data.get("threshold"));
        out.add("interval", data.get("interval"));
        return ok(out);
    }

    private Answer hit(JsonObject body) {
        int eventType = body.get("event_type").getAsInt();
        long inventoryId = body.get("inventory_id").getAsLong();
        long id = hits.size() + 1;
        JsonObject hit = new JsonObject();
        hit.addProperty("id", id);
        hit.addProperty("event_type", eventType);
        hit.addProperty("inventory_id", inventoryId);
        for (String key : new String[] {"mac", "telemetry", "custom_id", "device"}) {
            hit.add(key, body.get(key));  // absent ones become JSON null
        }
        hits.add(hit);
        JsonObject creatives = data.getAsJsonObject("creatives");
        JsonElement creative = creatives == null ? null : creatives.get(String.valueOf(inventoryId));
        JsonObject out = creative != null && creative.isJsonObject()
                ? creative.getAsJsonObject().deepCopy() : new JsonObject();
        out.addProperty("id", id);
        if (creative != null && creative.isJsonObject()) out.addProperty("tracked", baseUrl + CLICK + id);
        return ok(out);
    }

    private Answer click(String hitId) {
        long id;
        try {
            id = Long.parseLong(hitId);
        } catch (NumberFormatException e) {
            return error(404, "unknown hit");
        }
        if (id < 1 || id > hits.size()) return error(404, "unknown hit");
        clicks.add(id);
        return status();
    }

    private Answer tap(JsonObject body) {
        JsonObject tap = new JsonObject();
        for (String key : new String[] {"code", "variant", "tag_id", "tac", "custom_id"}) {
            tap.add(key, body.get(key));
        }
        taps.add(tap);
        return status();
    }

    private Answer vault(JsonObject body) {
        JsonElement key = body.get("key");
        if (key == null || !key.isJsonPrimitive() || !key.getAsString().matches("[0-9a-fA-F]{40}")) {
            return error(400, "key must be 40 hex digits");
        }
        vaultKeys.add(key.getAsString());
        return status();
    }

    /** Great-circle distance in meters (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private void count(String path) {
        counts.merge(path, 1, Integer::sum);
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }

    private static Answer ok(JsonObject body) { return new Answer(200, body); }

    private static Answer status() {
        JsonObject body = new JsonObject();
        body.addProperty("status", "ok");
        return ok(body);
    }

    private static Answer error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Answer(code, body);
    }
}
