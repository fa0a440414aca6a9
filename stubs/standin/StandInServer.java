package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server, on loopback, for the web services the app talks to that can't be had here.
 * Each service is one context on the same server:
 * - Mailgun's send API (POST /v3/{domain}/messages, form-encoded, HTTP Basic auth with user
 *   "api"), which the feedback dialog uses. It checks the request as Mailgun does, keeps each
 *   accepted message in memory (and prints it) and answers with Mailgun's JSON.
 * - Twitch: the sign-in page's token grant (GET /oauth2/authorize, which redirects back with a new
 *   access token) and the API v5 calls the live screens make (GET /kraken/user, GET
 *   /kraken/search/games, GET /kraken/channel, PUT /kraken/channels/{id}), answered from a small
 *   data set of its own: one user with one channel and a few games. It checks that a client id
 *   is sent (not which one) and, as Twitch does, the tokens it granted.
 *
 * Start: java stubs/standin/StandInServer.java [port]   (default 8025)
 * The app is pointed at it with -Dmailgun.baseUrl=http://127.0.0.1:PORT/v3/YOUR_MAILGUN_DOMAIN/,
 * -Dtwitch.authUrl=http://127.0.0.1:PORT/oauth2/authorize and
 * -Dtwitch.baseUrl=http://127.0.0.1:PORT/kraken/
 * The API key it accepts is -Dmailgun.apiKey (default: the app's YOUR_MAILGUN_API_KEY).
 */
public class StandInServer {

    /** Messages accepted by the Mailgun context, each as its form fields plus "domain" and "id". */
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    /** The Twitch data set: the user, the user's channel (changed by PUT) and the games. */
    public final Map<String, String> twitchUser = new LinkedHashMap<>();
    public final Map<String, String> twitchChannel = new LinkedHashMap<>();
    public final List<String> twitchGames = List.of("Minecraft", "Just Chatting", "Fortnite", "Among Us", "Chess");
    /** Access tokens granted by the Twitch sign-in. */
    public final List<String> twitchTokens = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/", this::mailgun);
        server.createContext("/oauth2/authorize", this::twitchAuthorize);
        server.createContext("/kraken/", this::twitch);
        twitchUser.put("_id", "104450081");
        twitchUser.put("name", "standin_streamer");
        twitchUser.put("display_name", "Standin Streamer");
        twitchUser.put("logo", "http://127.0.0.1:" + port() + "/logo.png");
        twitchChannel.put("_id", twitchUser.get("_id"));
        twitchChannel.put("name", twitchUser.get("name"));
        twitchChannel.put("status", "");
        twitchChannel.put("game", "");
        twitchChannel.put("stream_key", "live_" + twitchUser.get("_id") + "_" + hex(15));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    private void mailgun(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        // "", "v3", domain, "messages"
        if (path.length != 4 || !path[3].equals("messages")) {
            reply(ex, 404, "{\"message\": \"Not Found\"}");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "{\"message\": \"Method Not Allowed\"}");
            return;
        }
        String key = System.getProperty("mailgun.apiKey", "YOUR_MAILGUN_API_KEY");
        String expected = "Basic " + Base64.getEncoder().encodeToString(("api:" + key).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "Forbidden");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Only URL-encoded bodies get past this check, while Mailgun's send API also accepts
        // multipart/form-data, which is the form it needs for attachments.
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            reply(ex, 400, "{\"message\": \"Unsupported content type\"}");
            return;
        }
        Map<String, String> form = parseForm(ex.getRequestBody());
        for (String field : new String[]{"from", "to"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                reply(ex, 400, "{\"message\": \"'" + field + "' parameter is missing\"}");
                return;
            }
            if (!form.get(field).matches(".*[^@\\s<]+@[^@\\s>]+\\.[^@\\s>]+.*")) {
                reply(ex, 400, "{\"message\": \"'" + field + "' parameter is not a valid address. please check documentation\"}");
                return;
            }
        }
        if (form.get("text") == null && form.get("html") == null) {
            reply(ex, 400, "{\"message\": \"Need at least one of 'text', 'html' or 'template' parameters specified\"}");
            return;
        }
        String id = "<" + System.currentTimeMillis() + "." + (messages.size() + 1) + "@" + path[2] + ">";
        form.put("domain", path[2]);
        form.put("id", id);
        messages.add(form);
        System.out.println("mailgun: stored " + form);
        reply(ex, 200, "{\"id\": \"" + id.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"message\": \"Queued. Thank you.\"}");
    }

    private void twitchAuthorize(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if (query.get("client_id") == null || query.get("client_id").isEmpty()) {
            reply(ex, 400, "{\"status\": 400, \"message\": \"missing client id\"}");
            return;
        }
        // Any client id and redirect_uri are accepted, and the token is granted at once with no
        // sign-in page; Twitch redirects only to a URI registered for that client id, and only
        // after the user signs in and approves.
        if (!"token".equals(query.get("response_type")) || query.get("redirect_uri") == null) {
            reply(ex, 400, "{\"status\": 400, \"message\": \"invalid response type or redirect\"}");
            return;
        }
        String token = hex(15);
        twitchTokens.add(token);
        System.out.println("twitch: granted a token to " + twitchUser.get("name"));
        // Unlike Twitch, which passes back a state parameter given in the request, this fragment
        // carries no state.
        ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + token
                + "&scope=" + query.getOrDefault("scope", "").replace(' ', '+') + "&token_type=bearer");
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void twitch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/kraken/".length());
        String method = ex.getRequestMethod();
        if (ex.getRequestHeaders().getFirst("Client-ID") == null) {
            reply(ex, 400, "{\"error\": \"Bad Request\", \"status\": 400, \"message\": \"No client id specified\"}");
            return;
        }
        if (path.equals("search/games") && method.equals("GET")) {
            String query = parseQuery(ex.getRequestURI().getRawQuery()).getOrDefault("query", "").toLowerCase();
            if (query.isEmpty()) {
                reply(ex, 400, "{\"error\": \"Bad Request\", \"status\": 400, \"message\": \"Missing required parameter query\"}");
                return;
            }
            StringBuilder games = new StringBuilder();
            for (String game : twitchGames) {
                if (!game.toLowerCase().contains(query)) continue;
                // Each game here carries only its name, whereas the game objects in Twitch's
                // search results also hold fields such as _id and box art.
                games.append(games.length() == 0 ? "" : ", ").append(json(Map.of("name", game)));
            }
            reply(ex, 200, "{\"games\": [" + games + "]}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any token granted above may call every endpoint, whatever scope it was asked with,
        // whereas Twitch refuses a channel update from a token that lacks the channel_editor
        // scope.
        if (auth == null || !auth.startsWith("OAuth ") || !twitchTokens.contains(auth.substring(6))) {
            reply(ex, 401, "{\"error\": \"Unauthorized\", \"status\": 401, \"message\": \"invalid oauth token\"}");
            return;
        }
        if (path.equals("user") && method.equals("GET")) {
            reply(ex, 200, json(twitchUser));
        } else if (path.equals("channel") && method.equals("GET")) {
            reply(ex, 200, json(twitchChannel));
        } else if (path.startsWith("channels/") && method.equals("PUT")) {
            if (!path.substring("channels/".length()).equals(twitchChannel.get("_id"))) {
                reply(ex, 403, "{\"error\": \"Forbidden\", \"status\": 403, \"message\": \"not the token's channel\"}");
                return;
            }
            Map<String, String> form = parseForm(ex.getRequestBody());
            for (String field : new String[]{"status", "game"}) {
                String value = form.get("channel[" + field + "]");
                if (value != null) twitchChannel.put(field, value);
            }
            System.out.println("twitch: channel now " + twitchChannel);
            reply(ex, 200, json(twitchChannel));
        } else {
            reply(ex, 404, "{\"error\": \"Not Found\", \"status\": 404, \"message\": \"\"}");
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String json(Map<String, String> fields) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            s.append(s.length() == 1 ? "" : ", ").append('"').append(field.getKey()).append("\": \"")
                    .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        return parseForm(new java.io.ByteArrayInputStream((query == null ? "" : query).getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // A repeated name keeps only its last value, whereas Mailgun takes several to fields
            // as several recipients.
            form.put(name, value);
        }
        return form;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
