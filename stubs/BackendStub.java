/*
 * Stand-in for the SDK's backend, which cannot be had here: a small HTTP server on this machine.
 * It serves what its data folder holds (config.json) and keeps what it is sent (report batches,
 * remote logs, deleted users) so that it can be read back at GET /stub/received. In-app: the meta sync
 * answers inapp/meta.json, a campaign's payload is inapp/<campaign id>.json; payload requests, stats and test events are kept.
 * Run: java stubs/BackendStub.java [port] [data folder]   (defaults: 8080, stubs/data)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, List<String>> received = Collections.synchronizedMap(new LinkedHashMap<>());

    public BackendStub(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        stub.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + stub.port() + "/");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** The bodies kept of one kind: "report", "remote-logs", "delete-user", or a module's own. */
    public List<String> received(String kind) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(kind, Collections.emptyList()));
        }
    }

    protected void keep(String kind, String body) {
        received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
    }

    /** A file of the data folder, or null. */
    protected String data(String name) throws IOException {
        Path file = dataDir.resolve(name);
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status = 200;
        String answer;
        if (path.startsWith("/v3/sdkconfig/")) {
            String config = data("config.json");
            answer = config != null ? config : "{}";
        } else if (path.startsWith("/v2/sdk/report/")) {
            keep("report", body);
            answer = "{\"result\":\"success\"}";
        } else if (path.startsWith("/v1/sdk/user/delete/")) {
            forgetUser(uniqueId(body));
            keep("delete-user", body);
            answer = "{\"result\":\"success\"}";
        } else if (path.startsWith("/v1/sdk/remote-logs/")) {
            keep("remote-logs", body);
            answer = "{\"result\":\"success\"}";
        } else if (path.equals("/stub/received")) {
            answer = receivedJson();
        } else {
            String moduleAnswer = handleModule(path, body);
            status = moduleAnswer != null ? 200 : 404;
            answer = moduleAnswer != null ? moduleAnswer : "{\"error\":\"unknown path\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The answer to a module's path, or null when the path is unknown. */
    protected String handleModule(String path, String body) throws IOException {
        String inApp = "/v3/campaigns/inapp/";
        if (!path.startsWith(inApp)) return null;
        String rest = path.substring(inApp.length());
        switch (rest) {
            case "live":
                keep("inapp-meta", body);
                return data("inapp/meta.json");
            case "live/stats":
                keep("inapp-stats", body);
                return "{\"result\":\"success\"}";
            case "test/events":
                keep("inapp-test-events", body);
                return "{\"result\":\"success\"}";
            case "live/templates":
                List<String> payloads = new ArrayList<>();
                Matcher ids = Pattern.compile("\"campaign_ids\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
                if (ids.find()) {
                    for (String id : ids.group(1).replace("\"", "").split(",")) {
                        String payload = data("inapp/" + id.trim() + ".json");
                        if (payload != null) payloads.add(payload);
                    }
                }
                return "{\"campaigns\":[" + String.join(",", payloads) + "]}";
            default:
                // live/<campaign id> and test/<campaign id>: the payload kept in inapp/<campaign id>.json
                keep("inapp-payload", body);
                return data("inapp/" + rest.substring(rest.indexOf('/') + 1) + ".json");
        }
    }

    private static String uniqueId(String body) {
        Matcher m = Pattern.compile("\"unique_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /** Drops the report batches that the user's device sent. */
    private void forgetUser(String uniqueId) {
        List<String> reports = received.get("report");
        if (reports != null && !uniqueId.isEmpty()) {
            reports.removeIf(report -> uniqueId.equals(uniqueId(report.replaceAll(".*\"query_params\"", ""))));
        }
    }

    private String receivedJson() {
        StringBuilder json = new StringBuilder("{");
        synchronized (received) {
            for (Map.Entry<String, List<String>> entry : received.entrySet()) {
                if (json.length() > 1) json.append(',');
                json.append('"').append(entry.getKey()).append("\":[").append(String.join(",", entry.getValue())).append(']');
            }
        }
        return json.append('}').toString();
    }
}
