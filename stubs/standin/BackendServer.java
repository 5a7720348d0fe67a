/*
 * Stand-in for the SDK's backend server, which can't be had here: an HTTP server on 127.0.0.1
 * with a free port, answering from its own data (backend-data.json beside this file), computed
 * from each request, and keeping what it receives so a run can read it.
 * Built with the SDK, left out of its jar; tests and the example start it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    private final JsonObject data;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin/backend-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Each request as "METHOD /path?query", in the order received.
     */
    public List<String> requests() {
        return requests;
    }

    /**
     * The eventType of each event received at POST /events, in the order received.
     */
    public List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (JsonObject event : events) {
            types.add(event.getAsJsonObject("endpointId").getAsJsonObject("events").getAsJsonObject("eventId").get("eventType").getAsString());
        }
        return types;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(method + " " + exchange.getRequestURI());
        String[] parts = path.split("/");
        int status = 200;
        JsonElement answer;
        if (method.equals("POST") && path.equals("/events")) {
            events.add(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            answer = new JsonObject();
        } else if (path.equals("/price")) {
            JsonObject prices = data.getAsJsonObject("prices");
            String country = param(query, "country_sim");
            JsonObject price = new JsonObject();
            price.add("price", prices.has(country) ? prices.get(country) : prices.get(""));
            answer = price;
        } else if (path.equals("/benefits")) {
            answer = data.get("benefits");
        } else if (parts.length == 5 && parts[1].equals("apps")) {
            JsonObject project = data.getAsJsonObject("projects").getAsJsonObject(parts[2]);
            if (project == null || !project.get("sdkKey").getAsString().equals(parts[3])) {
                status = 404;
                answer = error("UNKNOWN_PROJECT");
            } else if (parts[4].equals("status")) {
                JsonObject projectStatus = new JsonObject();
                boolean active = project.get("isActive").getAsBoolean();
                projectStatus.addProperty("isActive", active);
                projectStatus.addProperty("status", active ? "ACTIVE" : "INACTIVE");
                projectStatus.add("trialDuration", project.get("trialDuration"));
                answer = projectStatus;
            } else if (parts[4].equals("benefits")) {
                JsonArray images = new JsonArray();
                for (JsonElement name : project.getAsJsonArray("gameImages")) {
                    JsonObject image = new JsonObject();
                    image.addProperty("image", url() + "/images/" + name.getAsString());
                    images.add(image);
                }
                answer = images;
            } else {
                status = 404;
                answer = error("NOT_FOUND");
            }
        } else {
            status = 404;
            answer = error("NOT_FOUND");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject error(String status) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        return error;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
