/*
 * Stand-in for the SDK's cloud API server, which these machines cannot reach: a small HTTP server
 * on this machine serving the two endpoints CloudDeviceApi calls. mynt/device/found stores the
 * posted "locations" (form bodies, gzipped or not) for the user that sent them, or for the app
 * when no user is signed in; mynt/device/contribution returns that user's stored devices a page
 * at a time (pages from 1) with their "count", and refuses a request that carries no user.
 * Answers carry "ret" (0 for success) and "msg", as CloudClient reads them.
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.cloud.CloudServer -Dexec.args=PORT
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    private final Map<String, List<JSONObject>> devicesByOwner = new HashMap<>();
    private HttpServer server;

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mynt/device/found", exchange -> answer(exchange, this::found));
        server.createContext("/mynt/device/contribution", exchange -> answer(exchange, this::contribution));
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** What the server holds for a user id, or for "app:ID" when no user sent it. */
    public synchronized List<JSONObject> devicesOf(String owner) {
        List<JSONObject> devices = devicesByOwner.get(owner);
        return devices == null ? new ArrayList<>() : new ArrayList<>(devices);
    }

    private interface Endpoint {
        JSONObject handle(Map<String, String> form) throws JSONException;
    }

    private synchronized JSONObject found(Map<String, String> form) throws JSONException {
        JSONArray locations = new JSONArray(form.get("locations"));
        String owner = form.containsKey("user_id") ? form.get("user_id") : "app:" + form.get("app_id");
        List<JSONObject> devices = devicesByOwner.computeIfAbsent(owner, k -> new ArrayList<>());
        for (int i = 0; i < locations.length(); i++) {
            devices.add(locations.getJSONObject(i));
        }
        return reply(0, "stored " + locations.length());
    }

    private synchronized JSONObject contribution(Map<String, String> form) throws JSONException {
        if (!form.containsKey("user_id") || !form.containsKey("token")) {
            return reply(401, "no user");
        }
        int page = Integer.parseInt(form.get("page"));
        int pageSize = Integer.parseInt(form.get("page_size"));
        if (page < 1 || pageSize < 1) {
            return reply(400, "bad page: " + page + "/" + pageSize);
        }
        List<JSONObject> devices = devicesOf(form.get("user_id"));
        JSONArray contribution = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(devices.size(), page * pageSize); i++) {
            contribution.put(devices.get(i));
        }
        return reply(0, "ok").put("contribution", contribution).put("count", devices.size());
    }

    private static JSONObject reply(int ret, String msg) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private static void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        String body;
        try {
            body = endpoint.handle(readForm(exchange)).toString();
        } catch (RuntimeException | JSONException e) {
            status = 500;
            body = "server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new CloudServer().start(port);
        System.out.println("cloud stand-in on http://localhost:" + port + "/");
    }
}
