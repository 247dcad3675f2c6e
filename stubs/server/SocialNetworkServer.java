// Stand-in for the social network's server (it can't be had here): a small HTTP server on
// loopback that serves the endpoints app.instagram.InstagramClient calls from a JSON data file
// (stubs/sample-data.json shows the shape). Its sign-in page sets the session cookies; every other
// endpoint checks them. Follow and unfollow change its data; "errors" in the data makes an
// endpoint answer login_required, challenge_required, checkpoint_required or a rate limit.
package server;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SocialNetworkServer {
    private final JSONObject data;
    private final HttpServer http;
    private String sessionId = "";

    public SocialNetworkServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SocialNetworkServer start(String dataFile) throws IOException, JSONException {
        return new SocialNetworkServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The data it serves; changes show in later answers. */
    public JSONObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (data) {
                route(exchange);
            }
        } catch (JSONException e) {
            send(exchange, 500, JSONObject.quote(e.getMessage()), "application/json");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/accounts/login/")) {
            signIn(ex);
            return;
        }
        String owner = cookies(ex).get("ds_user_id");
        if (sessionId.isEmpty() || !sessionId.equals(cookies(ex).get("sessionid"))) {
            error(ex, "login_required");
            return;
        }
        String[] parts = path.split("/");
        String endpoint = path.startsWith("/api/v1/users/") ? "user_info"
                : path.equals("/api/v1/feed/reels_tray/") ? "reels_tray"
                : path.equals("/graphql/followers/") ? "followers"
                : path.equals("/graphql/followings/") ? "followings"
                : path.equals("/graphql/reels/") ? "reels"
                : path.startsWith("/api/v1/friendships/show/") ? "friendship_show"
                : path.startsWith("/api/v1/friendships/") ? "friendship_change"
                : path.equals("/api/v1/accounts/current_user/") ? "current_user"
                : path.equals("/accounts/logout/") ? "logout" : "";
        String failure = data.optJSONObject("errors") == null ? "" : data.getJSONObject("errors").optString(endpoint);
        if (!failure.isEmpty()) {
            error(ex, failure);
            return;
        }
        JSONObject answer = new JSONObject().put("status", "ok");
        // Any HTTP method is accepted here; Instagram takes follow and unfollow only as POST.
        switch (endpoint) {
            case "user_info":
                answer.put("user", user(parts[4], true));
                break;
            case "current_user":
                answer.put("user", user(owner, true));
                break;
            case "reels_tray":
                JSONArray tray = new JSONArray();
                JSONObject reels = data.optJSONObject("reels");
                for (java.util.Iterator<String> ids = reels == null ? java.util.Collections.emptyIterator() : reels.keys(); ids.hasNext(); ) {
                    String userId = ids.next();
                    tray.put(new JSONObject().put("id", userId).put("user", user(userId, false)));
                }
                answer.put("tray", tray);
                break;
            case "followers":
            case "followings":
                answer.put("data", new JSONObject().put("user", new JSONObject().put(
                        endpoint.equals("followers") ? "edge_followed_by" : "edge_follow",
                        page(list(endpoint.equals("followers") ? "followers" : "following", query.get("id")), query.get("after")))));
                break;
            case "reels":
                JSONArray media = new JSONArray();
                JSONArray items = data.optJSONObject("reels") == null ? null : data.getJSONObject("reels").optJSONArray(query.get("reel_ids"));
                if (items != null) {
                    media.put(new JSONObject().put("id", query.get("reel_ids")).put("items", items));
                }
                answer.put("data", new JSONObject().put("reels_media", media));
                break;
            case "friendship_show":
                String username = URLDecoder.decode(parts[5], "UTF-8");
                JSONArray blocking = data.optJSONArray("blocking");
                boolean blocks = false;
                for (int i = 0; blocking != null && i < blocking.length(); i++) {
                    blocks |= blocking.getString(i).equals(username);
                }
                answer.put("username", username).put("blocking", blocks);
                break;
            case "friendship_change":
                boolean follow = parts[4].equals("follow");
                JSONArray following = list("following", owner);
                for (int i = following.length() - 1; i >= 0; i--) {
                    if (following.getString(i).equals(parts[5])) {
                        following.remove(i);
                    }
                }
                if (follow) {
                    following.put(parts[5]);
                }
                answer.put("friendship_status", new JSONObject().put("following", follow));
                break;
            case "logout":
                sessionId = "";
                break;
            default:
                send(ex, 404, new JSONObject().put("message", "not found").toString(), "application/json");
                return;
        }
        send(ex, 200, answer.toString(), "application/json");
    }

    /** GET shows the sign-in form; POST with the data's account sets the session cookies. */
    private void signIn(HttpExchange ex) throws IOException, JSONException {
        JSONObject account = data.getJSONObject("account");
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> fields = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (account.getString("username").equals(fields.get("username"))
                    && account.getString("password").equals(fields.get("password"))) {
                sessionId = UUID.randomUUID().toString();
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + sessionId + "; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID() + "; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + account.getString("user_id") + "; Path=/");
                send(ex, 200, "<html><body>Signed in</body></html>", "text/html");
                return;
            }
        }
        send(ex, 200, "<html><body><form method=\"post\" action=\"/accounts/login/\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>", "text/html");
    }

    private JSONObject user(String userId, boolean counts) throws JSONException {
        JSONObject stored = data.getJSONObject("users").optJSONObject(userId);
        if (stored == null) {
            throw new JSONException("no user " + userId);
        }
        JSONObject user = new JSONObject().put("pk", userId).put("id", userId)
                .put("username", stored.getString("username"))
                .put("full_name", stored.optString("full_name"))
                .put("profile_pic_url", stored.optString("profile_pic_url"));
        if (counts) {
            user.put("media_count", stored.optInt("media_count"))
                    .put("follower_count", list("followers", userId).length())
                    .put("following_count", list("following", userId).length());
        }
        return user;
    }

    private JSONArray list(String name, String userId) throws JSONException {
        JSONObject lists = data.optJSONObject(name);
        if (lists == null) {
            lists = new JSONObject();
            data.put(name, lists);
        }
        if (lists.optJSONArray(userId) == null) {
            lists.put(userId, new JSONArray());
        }
        return lists.getJSONArray(userId);
    }

    /** One page of users; the cursor is the index of the page's first user. */
    private JSONObject page(JSONArray userIds, String after) throws JSONException {
        int size = data.optInt("page_size", 50);
        // The cursor is a plain index here; Instagram's end_cursor is an opaque string.
        int from = after == null || after.isEmpty() ? 0 : Integer.parseInt(after);
        int to = Math.min(userIds.length(), from + size);
        JSONArray edges = new JSONArray();
        for (int i = from; i < to; i++) {
            edges.put(new JSONObject().put("node", user(userIds.getString(i), false)));
        }
        return new JSONObject().put("count", userIds.length()).put("edges", edges)
                .put("page_info", new JSONObject().put("has_next_page", to < userIds.length())
                        .put("end_cursor", to < userIds.length() ? String.valueOf(to) : JSONObject.NULL));
    }

    private void error(HttpExchange ex, String failure) throws IOException, JSONException {
        int status = failure.equals("login_required") ? 403 : failure.contains("rate limited") ? 429 : 400;
        send(ex, status, new JSONObject().put("message", failure).put("status", "fail").toString(), "application/json");
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) {
                    cookies.put(pair[0], pair[1]);
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String part : encoded.split("&")) {
                String[] pair = part.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
