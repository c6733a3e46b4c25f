package com.elmetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A stand-in for the SDK's community server (a game's server, which can't be had here), for the
 * example game and the tests. It listens on loopback only, keeps in memory what the SDK sends and
 * answers each path the SDK requests from that state, in the JSON shapes the SDK's parsers read:
 * a {"code":0,...} envelope, lists under the keys the SDK's Paginators read. Nothing is canned:
 * what a list returns is what was stored. Paths are added per area by the route classes beside it.
 */
public class CommunityServer {
    /** The port of ELMETIA_SERVER_URL in example/AndroidManifest.xml. */
    public static final int PORT = 18765;

    public final Store store = new Store(this);
    /** Friendships, friend requests and leaderboard scores. */
    public final FriendsRoutes friends = new FriendsRoutes(this);
    /** Topics' replies, sub-replies, likes, favourites, votes, reports and searches. */
    public final TopicRoutes topics = new TopicRoutes(this);
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    /** One path's answer, built from the request and the stored state. */
    public interface Route {
        JSONObject answer(Request request) throws Exception;
    }

    /** A failure answer: the SDK reads "code" and "msg". */
    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer sent as its bytes (a stored file), not as JSON. */
    public static class Bytes extends JSONObject {
        final byte[] bytes;

        public Bytes(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** A request's query and form parameters, and its uploaded files by field name. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String path) {
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public long longParam(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        public int intParam(String name, int fallback) {
            return (int) longParam(name, fallback);
        }
    }

    public CommunityServer() {
        new CoreRoutes(this).register();
        new AccountRoutes(this).register();
        topics.register();
        friends.register();
        new InboxRoutes(this).register();
        new VideoRoutes(this).register();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The root the SDK resolves its paths against. */
    public String root() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    public CommunityServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Request request = new Request(path);
        readForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0 && type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        store.requests.add(request);

        JSONObject answer;
        int status = 200;
        Route route = routes.get(path);
        try {
            if (route == null) {
                status = 404;
                answer = error(404, "no such path: " + path);
            } else {
                answer = route.answer(request);
                if (!answer.has("code")) {
                    answer.put("code", 0);
                }
            }
        } catch (Failure failure) {
            answer = error(failure.code, failure.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(500, String.valueOf(e));
        }
        byte[] out = answer instanceof Bytes ? ((Bytes) answer).bytes : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", answer instanceof Bytes ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("msg", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body on its boundary; parts with a filename are files. */
    private static void readMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                request.files.put(name.group(1), bytes);
            } else {
                request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** A JSON array of the given objects. */
    public static JSONArray array(Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }

    /** The lowercase hex MD5 of the text's UTF-8 bytes (the JDK's, apart from the SDK's StringHasher). */
    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
