// Stand-in for the queue service behind NetworkUtils.API_URL and Globals.APIURL, which can't be had
// here: an HTTP server on 127.0.0.1 that works from a data file (queue-data.json beside this file).
package queueservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueueServer {
    public static final Path DATA = Path.of("stubs/server/queueservice/queue-data.json");
    public final JsonObject data;
    /** Every request served, in order. */
    public final List<HttpExchange> served = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final HttpServer server;

    public QueueServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        folder = dataFile.getParent();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address: API_URL is base + "APIs/", APIURL is base + "android". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Records a new call of a point, as its counter does. */
    public synchronized void recordCall(String idpoint, int idsubpoint, String code, String number, String counter) {
        JsonObject call = new JsonObject();
        call.addProperty("code", code);
        call.addProperty("number", number);
        call.addProperty("counter", counter);
        call.addProperty("idsubpoint", idsubpoint);
        point("idpoint", idpoint).getAsJsonArray("calls").add(call);
    }

    private JsonObject point(String key, String value) {
        for (JsonElement point : data.getAsJsonArray("points")) {
            if (point.getAsJsonObject().get(key).getAsString().equals(value)) {
                return point.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        served.add(exchange);
        Map<String, String> params = params(exchange);
        JsonObject point = point("idpoint", params.get("idpoint"));
        JsonElement body = null;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/APIs/login":
                    point = point("email", params.get("email"));
                    if (point == null || !point.get("password").getAsString().equals(params.get("password"))) {
                        status = 404;
                    } else if (!point.get("active").getAsBoolean()) {
                        status = 302;
                    } else {
                        body = new JsonObject();
                        body.getAsJsonObject().add("idpoint", point.get("idpoint"));
                    }
                    break;
                case "/APIs/subpoint":
                    body = point == null ? null : point.get("subpoints");
                    break;
                case "/APIs/antrean":
                    body = point == null ? null : latestCall(point, params.get("idsubpoint"));
                    break;
                case "/android":
                    body = new JsonArray();
                    if ("versi1".equals(params.get("action"))) {
                        JsonObject version = new JsonObject();
                        version.add("tampilan", data.get("version"));
                        body.getAsJsonArray().add(version);
                    } else if ("menutama2".equals(params.get("action")) && point != null) {
                        JsonObject details = new JsonObject();
                        for (String key : new String[]{"idpoint", "namapoint", "alamatpoint", "telponpoint", "webpoint"}) {
                            details.add(key, point.get(key));
                        }
                        JsonObject logo = new JsonObject();
                        logo.addProperty("logo", base() + point.get("logo").getAsString());
                        body.getAsJsonArray().add(details);
                        body.getAsJsonArray().add(logo);
                    }
                    break;
                default:
                    Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                    if (file.startsWith(folder) && file.toString().endsWith(".png") && Files.isRegularFile(file)) {
                        send(exchange, 200, "image/png", Files.readAllBytes(file));
                        return;
                    }
                    status = 404;
            }
        } catch (RuntimeException e) {
            // A broken data file answers as a failing server does.
            status = 500;
            body = null;
        }
        if (body == null && status == 200) {
            status = 404;
        }
        send(exchange, status, "application/json", body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement latestCall(JsonObject point, String idsubpoint) {
        JsonArray calls = point.getAsJsonArray("calls");
        for (int i = calls.size() - 1; i >= 0; i--) {
            JsonObject call = calls.get(i).getAsJsonObject();
            if (idsubpoint == null || call.get("idsubpoint").getAsString().equals(idsubpoint)) {
                return call;
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
