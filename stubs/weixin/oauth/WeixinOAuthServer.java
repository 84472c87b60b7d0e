// Stands in for WeChat's OAuth API (https://api.weixin.qq.com/sns/...): authorization codes -> access and
// refresh tokens -> user info, token refresh and the access-token check. A plain JDK HTTP server on 127.0.0.1
// that keeps its grants in memory; the app reaches it through the setting "wechat.api.base" (util.WechatApi).
package weixin.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeixinOAuthServer {
    /** What the user granted to the app: whose account and which scope. */
    private static final class Grant {
        final String openId;
        final String scope;

        Grant(final String openId, final String scope) {
            this.openId = openId;
            this.scope = scope;
        }
    }

    private final String appId;
    private final String appSecret;
    private final HttpServer server;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> expiredTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();

    /** Serves the app registered as appId with appSecret on a free port of 127.0.0.1. */
    public WeixinOAuthServer(final String appId, final String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/sns/", this::handle);
        this.server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The WeChat app's part: the user called nickname grants scope to the app; returns the one-use code. */
    public String authorize(final String nickname, final String scope) {
        final String openId = "o" + UUID.nameUUIDFromBytes((appId + nickname).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        nicknames.put(openId, nickname);
        final String code = newToken();
        codes.put(code, new Grant(openId, scope));
        return code;
    }

    /** Time passing: every access token issued so far expires (refresh tokens stay valid); returns how many. */
    public int expireAccessTokens() {
        final Set<String> tokens = accessTokens.keySet();
        final int count = tokens.size();
        expiredTokens.addAll(tokens);
        tokens.removeAll(expiredTokens);
        return count;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/sns/oauth2/access_token":
                    answer = exchangeCode(query);
                    break;
                case "/sns/oauth2/refresh_token":
                    answer = refresh(query);
                    break;
                case "/sns/auth":
                    answer = checkToken(query);
                    break;
                case "/sns/userinfo":
                    answer = userInfo(query);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (final JSONException ex) {
            throw new IOException(ex);
        }
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject exchangeCode(final Map<String, String> query) throws JSONException {
        if (!appId.equals(query.get("appid"))) return error(40013, "invalid appid");
        if (!appSecret.equals(query.get("secret"))) return error(40125, "invalid appsecret");
        if (!"authorization_code".equals(query.get("grant_type"))) return error(40002, "invalid grant_type");
        final String code = query.get("code");
        final Grant grant = code == null ? null : codes.remove(code);
        if (grant == null) return error(40029, "invalid code");
        final String refreshToken = newToken();
        refreshTokens.put(refreshToken, grant);
        return issueAccessToken(grant, refreshToken);
    }

    private JSONObject refresh(final Map<String, String> query) throws JSONException {
        if (!appId.equals(query.get("appid"))) return error(40013, "invalid appid");
        if (!"refresh_token".equals(query.get("grant_type"))) return error(40002, "invalid grant_type");
        final String refreshToken = query.get("refresh_token");
        final Grant grant = refreshToken == null ? null : refreshTokens.get(refreshToken);
        if (grant == null) return error(40030, "invalid refresh_token");
        return issueAccessToken(grant, refreshToken);
    }

    private JSONObject checkToken(final Map<String, String> query) throws JSONException {
        final JSONObject failure = tokenFailure(query);
        return failure != null ? failure : error(0, "ok");
    }

    private JSONObject userInfo(final Map<String, String> query) throws JSONException {
        final JSONObject failure = tokenFailure(query);
        if (failure != null) return failure;
        final Grant grant = accessTokens.get(query.get("access_token"));
        if (!"snsapi_userinfo".equals(grant.scope)) return error(48001, "api unauthorized");
        // The profile is fixed: sex 0, empty province, city, country and headimgurl, no
        // privileges, and a unionid always present, whereas WeChat returns the user's own data,
        // honours the lang parameter and gives unionid only when the app is bound to an Open
        // Platform account.
        return new JSONObject()
                .put("openid", grant.openId)
                .put("nickname", nicknames.get(grant.openId))
                .put("sex", 0)
                .put("province", "")
                .put("city", "")
                .put("country", "")
                .put("headimgurl", "")
                .put("privilege", new JSONArray())
                .put("unionid", "u" + grant.openId.substring(1));
    }

    /** Why access_token does not open openid's account, or null when it does. */
    private JSONObject tokenFailure(final Map<String, String> query) throws JSONException {
        final String token = query.get("access_token");
        if (token != null && expiredTokens.contains(token)) return error(42001, "access_token expired");
        final Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null) return error(40014, "invalid access_token");
        if (!grant.openId.equals(query.get("openid"))) return error(40003, "invalid openid");
        return null;
    }

    private JSONObject issueAccessToken(final Grant grant, final String refreshToken) throws JSONException {
        final String accessToken = newToken();
        accessTokens.put(accessToken, grant);
        return new JSONObject()
                .put("access_token", accessToken)
                .put("expires_in", 7200)
                .put("refresh_token", refreshToken)
                .put("openid", grant.openId)
                .put("scope", grant.scope);
    }

    private static JSONObject error(final int code, final String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> parseQuery(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (final String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
