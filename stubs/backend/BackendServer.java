/*
 * Stand-in for the app's own backend (the server at WidgetDataLoader.APP_URL and the parking
 * endpoint), which can't be had here. It keeps the user's data as one JSON document, read from a
 * file at start and written back to it after every change, and serves only what the app calls:
 * the widget data (widget token) and bootstrap data (session cookie), the team's fixtures, the
 * shopping item toggle and the parking location. The credentials are part of the document.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every request through one synchronized handler, which picks a route by method and exact
 * path and checks that route's credential from the document: the widget token as a Bearer header,
 * the session cookie as one pair of the Cookie header, or the parking token. A wrong credential
 * gives 401, an unknown route 404, and a JSON or number parse error 400. Data routes copy five
 * top-level keys, and fixture routes filter by team and sort by date and time as text. Shopping
 * toggles store checked as 1 or 0, parking stores a new object, and both then save the whole
 * document.
 */
public final class BackendServer {
    private static final String[] DATA_KEYS = {"summary", "events", "shifts", "competitions", "shoppingItems"};
    private final Path file;
    private final JSONObject document;
    private final HttpServer server;

    private BackendServer(Path file) throws IOException, JSONException {
        this.file = file;
        document = new JSONObject(Files.readString(file));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the document in the given file on a free port of the loopback address. */
    public static BackendServer start(Path file) throws IOException, JSONException {
        return new BackendServer(file);
    }

    public InetSocketAddress address() {
        return server.getAddress();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            JSONObject credentials = document.getJSONObject("credentials");
            boolean bearer = ("Bearer " + credentials.getString("widget_token"))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (method.equals("GET") && path.equals("/api/widget/data")) {
                status = bearer ? 200 : 401;
                if (bearer) body = data().toString();
            } else if (method.equals("GET") && path.equals("/api/bootstrap")) {
                status = hasSession(exchange) ? 200 : 401;
                if (status == 200) body = data().toString();
            } else if (method.equals("GET") && path.equals("/api/widget/sports")) {
                status = bearer ? 200 : 401;
                if (bearer) body = sports(document.getString("team")).toString();
            } else if (method.equals("GET") && path.equals("/api/sports/football")) {
                status = hasSession(exchange) ? 200 : 401;
                if (status == 200) body = sports(query(exchange, "team")).toString();
            } else if (method.equals("PATCH") && path.startsWith("/api/widget/shopping/")) {
                status = bearer ? toggle(path.substring(path.lastIndexOf('/') + 1), request(exchange)) : 401;
            } else if (method.equals("POST") && path.equals("/api/parking")) {
                status = ("Bearer " + credentials.getString("parking_token"))
                        .equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        ? park(request(exchange)) : 401;
            } else {
                status = 404;
            }
        } catch (JSONException | NumberFormatException error) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stored session cookie must be one of the pairs the Cookie header sends. */
    private boolean hasSession(HttpExchange exchange) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        return header != null && Arrays.asList(header.split(";\\s*"))
                .contains(document.getJSONObject("credentials").getString("session_cookie"));
    }

    private JSONObject data() throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : DATA_KEYS) data.put(key, document.get(key));
        return data;
    }

    /** The team's fixtures, home or away, soonest first. */
    private JSONObject sports(String team) throws JSONException {
        JSONArray all = document.getJSONArray("fixtures");
        List<JSONObject> fixtures = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject fixture = all.getJSONObject(i);
            if (team.equals(fixture.getString("home")) || team.equals(fixture.getString("away"))) {
                fixtures.add(fixture);
            }
        }
        fixtures.sort(Comparator.comparing(f -> f.optString("date") + " " + f.optString("time")));
        return new JSONObject().put("team", team).put("fixtures", new JSONArray(fixtures));
    }

    private int toggle(String id, JSONObject request) throws JSONException, IOException {
        JSONArray items = document.getJSONArray("shoppingItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("id") == Integer.parseInt(id)) {
                item.put("checked", request.getBoolean("checked") ? 1 : 0);
                save();
                return 200;
            }
        }
        return 404;
    }

    private int park(JSONObject request) throws JSONException, IOException {
        JSONObject parking = new JSONObject();
        for (String key : new String[]{"latitude", "longitude", "accuracy", "device_name", "parked_at"}) {
            parking.put(key, request.get(key));
        }
        document.put("parking", parking);
        save();
        return 201;
    }

    private void save() throws IOException, JSONException {
        Files.writeString(file, document.toString(2));
    }

    private static JSONObject request(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
