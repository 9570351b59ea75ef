package sdkserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's own server, on this machine: answers the calls of ApiService from apps.json, the
 * config of each known app key. An unknown app key gets 100008, a login a fresh token; a token it did not issue
 * is invalid (100007), one older than tokenMaxAgeMillis expired (100006).
 */
public final class SdkServer {
    private final HttpServer server;
    private final long tokenMaxAgeMillis;
    private final JsonObject apps;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SdkServer(int port, long tokenMaxAgeMillis) throws IOException {
        this.tokenMaxAgeMillis = tokenMaxAgeMillis;
        try (InputStreamReader reader = new InputStreamReader(
                SdkServer.class.getResourceAsStream("apps.json"), StandardCharsets.UTF_8)) {
            apps = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each request as "path body", in the order they came. */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        JsonObject app = apps.getAsJsonObject(String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Key")));
        JsonObject answer;
        if (app == null) {
            answer = answer(100008, "app key invalid", null);
        } else if (path.equals("/sdk/init")) {
            answer = answer(0, "ok", app);
        } else if (path.equals("/sdk/login")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis());
            JsonObject user = new JsonObject();
            user.addProperty("userId", "user-" + exchange.getRequestHeaders().getFirst("X-Device-Id"));
            user.addProperty("accessToken", token);
            user.addProperty("refreshToken", String.valueOf(tokenMaxAgeMillis / 1000));
            answer = answer(0, "ok", user);
        } else if (path.equals("/sdk/report")) {
            answer = answer(0, "ok", null);
        } else {
            answer = withToken(exchange, path);
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject withToken(HttpExchange exchange, String path) {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Long issuedAt = tokens.get(token);
        if (issuedAt == null) {
            return answer(100007, "token invalid", null);
        }
        if (System.currentTimeMillis() - issuedAt > tokenMaxAgeMillis) {
            tokens.remove(token);
            return answer(100006, "token expired", null);
        }
        switch (path) {
            case "/sdk/account/delete":
                tokens.remove(token);
                return answer(0, "account deleted", null);
            case "/sdk/push/token":
                return answer(0, "ok", null);
            default:
                return answer(-1, "unknown call " + path, null);
        }
    }

    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        answer.add("data", data);
        return answer;
    }
}
