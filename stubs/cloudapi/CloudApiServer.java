/*
 * Stand-in for the cloud API (https://cloud.brand-three.example/) that app.config.ApiClient calls
 * for the security center's log-off screen; the real service cannot be had here. It keeps its
 * accounts (token -> whether the account may be removed) and log-off notes as data and answers
 * GET v1/vs/getRemoveAccountNoteInfo and GET unRegister?token=... from the request.
 * Start: java -cp target/classes cloudapi.CloudApiServer [port] [token | token:kept ...]
 * and run the app with -DcloudApiBaseUrl=http://127.0.0.1:<port>/
 */
package cloudapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudApiServer {
    /** Token -> true when the account may be removed, false when removal is refused. */
    private final Map<String, Boolean> accounts = new ConcurrentHashMap<>();
    /** Log-off notes {title, content} by the request's language (2 Chinese, any other English). */
    private final Map<String, List<String[]>> notes = new HashMap<>();
    private final HttpServer server;

    public CloudApiServer(int port) throws IOException {
        notes.put("1", List.of(
                new String[] {"Account data", "All data of the account is deleted and cannot be restored."},
                new String[] {"Purchases", "Memberships and purchases of the account end with it."},
                new String[] {"Third-party sign-in", "WeChat, Google and Facebook sign-in are unbound (\"Sign in with\" stops working)."}));
        notes.put("2", List.of(
                new String[] {"账号数据", "账号的全部数据将被删除且无法恢复。"},
                new String[] {"已购内容", "账号的会员和已购内容随账号一并失效。"},
                new String[] {"第三方登录", "微信、Google 和 Facebook 登录将被解除绑定。"}));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/vs/getRemoveAccountNoteInfo", this::removeAccountNotes);
        server.createContext("/unRegister", this::unRegister);
        server.start();
    }

    public void addAccount(String token, boolean removable) {
        accounts.put(token, removable);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** {"status":"success","content":"[{\"title\":…,\"content\":…}]"}: the notes as JSON text. */
    private void removeAccountNotes(HttpExchange exchange) throws IOException {
        List<String[]> list = notes.get("2".equals(query(exchange).get("language")) ? "2" : "1");
        List<String> items = new ArrayList<>();
        for (String[] note : list) {
            items.add("{\"title\":" + quote(note[0]) + ",\"content\":" + quote(note[1]) + "}");
        }
        answer(exchange, "{\"status\":\"success\",\"content\":" + quote("[" + String.join(",", items) + "]") + "}");
    }

    /** "0" removes a held account, "-5629" refuses a kept one, "-1" for a token it does not hold. */
    private void unRegister(HttpExchange exchange) throws IOException {
        String token = query(exchange).get("token");
        Boolean removable = token == null ? null : accounts.get(token);
        String code = removable == null ? "-1" : removable ? "0" : "-5629";
        if (Boolean.TRUE.equals(removable)) {
            accounts.remove(token);
        }
        answer(exchange, code);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudApiServer server = new CloudApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            server.addAccount(args[i].replace(":kept", ""), !args[i].endsWith(":kept"));
        }
        System.out.println("Cloud API stand-in at " + server.baseUrl());
    }
}
