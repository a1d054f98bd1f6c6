/*
 * Stand-in for the app's backend, which can't be had here: a small in-memory server on the JDK's
 * own HTTP server. It answers the app's /api/ paths on whatever address the app's setting
 * (system property qqhk.api.base) points at. Business errors answer HTTP 200 with code != 0 and a
 * message, as the app expects.
 *
 * Start: java -cp target/classes stubserver.StubServer 8089   (the README gives the Maven form)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** Handles one request; returns the JSON value to send (see ok and fail). */
    interface Route {
        Object handle(Request request) throws Exception;
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        /** The values of the {} segments of the route's pattern, in order. */
        final List<String> params = new ArrayList<>();
        final byte[] body;
        final String contentType;
        /** The account of the Bearer token, or null. */
        final Store.Account account;

        Request(HttpExchange exchange, byte[] body, Store.Account account) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            this.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            this.account = account;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        /** The body as a JSON object; an empty or malformed body gives an empty map. */
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            try {
                Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
                if (value instanceof Map) return (Map<String, Object>) value;
            } catch (IllegalArgumentException ignored) {
            }
            return new LinkedHashMap<>();
        }

        int queryInt(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    final Store store = new Store();
    /**
     * The clock of the time rules (the day of daily limits and check-ins, the punch windows);
     * the system clock unless a test sets another.
     */
    public volatile Clock clock = Clock.system(Store.ZONE);
    private final HttpServer http;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> open = new LinkedHashMap<>();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on the port (0 picks a free one) with every route registered. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        WalletApi.register(server);
        ReferralApi.register(server);
        UserApi.register(server);
        ContentApi.register(server);
        WithdrawApi.register(server);
        RewardApi.register(server);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on " + server.base());
    }

    /** The address to give the app: -Dqqhk.api.base=<this>. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Logs in (registering an unknown phone) and returns the token, as the login screen would. */
    public String login(String phone, String password) {
        Store.Account account = store.login(phone, password);
        return account == null ? null : account.token;
    }

    /** Adds coins to the account of the token, as a granted reward would (used to seed tests). */
    public void grant(String token, String type, long coins, String remark) {
        store.add(store.byToken(token), type, coins, remark);
    }

    /**
     * Pays out the oldest pending withdrawal of the token's account with a transfer voucher, as
     * staff would (used to seed tests).
     */
    public void pay(String token, String voucherName, byte[] voucher) {
        WithdrawApi.pay(store, store.byToken(token), voucherName, voucher);
    }

    /**
     * Registers a route. A "{}" segment in the pattern matches any one segment; its value reaches
     * the handler in request.params. A route that needs no login is registered with open true.
     */
    void route(String method, String pattern, boolean open, Route route) {
        routes.put(method + " " + pattern, route);
        this.open.put(method + " " + pattern, open);
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", 0);
        map.put("message", "成功");
        map.put("data", data);
        return map;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", 1);
        map.put("message", message);
        map.put("msg", message);
        return map;
    }

    /** A map from alternating keys and values, for building answers. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Request request = new Request(exchange, body, store.byToken(token));
            String key = match(request);
            if (key == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            if (request.account == null && !open.get(key)) {
                Map<String, Object> refusal = fail("请先登录");
                refusal.put("code", 401);
                answer = refusal;
            } else {
                answer = routes.get(key).handle(request);
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String match(Request request) {
        String[] parts = request.path.split("/");
        for (String key : routes.keySet()) {
            String[] head = key.split(" ", 2);
            if (!head[0].equals(request.method)) continue;
            String[] pattern = head[1].split("/");
            if (pattern.length != parts.length) continue;
            List<String> params = new ArrayList<>();
            boolean same = true;
            for (int i = 0; i < parts.length && same; i++) {
                if (pattern[i].equals("{}")) params.add(parts[i]);
                else same = pattern[i].equals(parts[i]);
            }
            if (same) {
                request.params.addAll(params);
                return key;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
