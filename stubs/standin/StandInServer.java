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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server, on loopback, for the web services the app talks to that can't be had here.
 * Now: Mailgun's send API (POST /v3/{domain}/messages, form-encoded, HTTP Basic auth with user
 * "api"), which the feedback dialog uses. It checks the request as Mailgun does, keeps each
 * accepted message in memory (and prints it) and answers with Mailgun's JSON. Each service is one
 * context on the same server.
 *
 * Start: java stubs/standin/StandInServer.java [port]   (default 8025)
 * The app is pointed at it with -Dmailgun.baseUrl=http://127.0.0.1:PORT/v3/YOUR_MAILGUN_DOMAIN/
 * The API key it accepts is -Dmailgun.apiKey (default: the app's YOUR_MAILGUN_API_KEY).
 */
public class StandInServer {

    /** Messages accepted by the Mailgun context, each as its form fields plus "domain" and "id". */
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/", this::mailgun);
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

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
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
