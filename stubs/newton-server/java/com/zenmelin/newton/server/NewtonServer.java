/*
 * Stand-in for the Newton push-registration server (the hosts in BuildConfig, HTTPS on port 443),
 * which can't be had here. It checks each request's iPawn signature with the app's secret, keeps
 * what each call sends (devices by token, tags by user, pushes received and opened) and answers
 * from that state. Its certificate, for both host names, is newton-server.p12 beside this folder.
 */
package com.zenmelin.newton.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewtonServer {

    public static final int PORT = 443;

    private static final Pattern IPAWN_HEADER =
            Pattern.compile("iPawn identifier=\"([^\"]*)\", signature=\"([^\"]*)\", version=\"([^\"]*)\"");

    /** Signed-up devices by token: their uuid and device fields. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Tags by user uuid. */
    public final Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();
    /** Device tokens by push id. */
    public final Map<String, List<String>> received = new ConcurrentHashMap<>();
    public final Map<String, List<String>> opened = new ConcurrentHashMap<>();

    private final String identifier;
    private final String secret;
    private final HttpsServer server;

    /**
     * Serves on this machine, for the app with the given identifier (its package) and secret.
     */
    public NewtonServer(String identifier, String secret, String keyStore, String password) throws Exception {
        this.identifier = identifier;
        this.secret = secret;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/signup", exchange -> handle(exchange, this::signUp));
        server.createContext("/v1/tag/set", exchange -> handle(exchange, this::setTag));
        server.createContext("/v1/tag/remove", exchange -> handle(exchange, this::removeTag));
        server.createContext("/v1/push/received", exchange -> handle(exchange, body -> push(received, body)));
        server.createContext("/v1/push/opened", exchange -> handle(exchange, body -> push(opened, body)));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Call {
        JSONObject answer(JSONObject body) throws JSONException;
    }

    private void handle(HttpExchange exchange, Call call) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new JSONObject().put("error", "POST only"));
            } else if (!signed(exchange, body)) {
                send(exchange, 401, new JSONObject().put("error", "bad signature"));
            } else if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            } else {
                send(exchange, 200, call.answer(new JSONObject(body)));
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"bad JSON\"}");
        }
    }

    /** The signature over "host:port path|POST|body|", with the app's secret. */
    private boolean signed(HttpExchange exchange, String body) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher ipawn = header == null ? null : IPAWN_HEADER.matcher(header);
        if (ipawn == null || !ipawn.matches() || !identifier.equals(ipawn.group(1))) {
            return false;
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String signed = host + ":" + PORT + exchange.getRequestURI().getPath() + "|POST|" + body + "|";
        String expected = md5(secret + md5(signed + secret).toUpperCase());
        return expected.equals(ipawn.group(2));
    }

    private JSONObject signUp(JSONObject device) throws JSONException {
        devices.put(device.getString("token"), device);
        return new JSONObject().put("token", device.getString("token")).put("uuid", device.optString("uuid"));
    }

    private JSONObject setTag(JSONObject tag) throws JSONException {
        String uuid = tag.getString("uuid");
        tags.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>()).put(tag.getString("tag"), tag.getString("value"));
        return tagsOf(uuid);
    }

    private JSONObject removeTag(JSONObject tag) throws JSONException {
        String uuid = tag.getString("uuid");
        tags.getOrDefault(uuid, new ConcurrentHashMap<>()).remove(tag.getString("tag"));
        return tagsOf(uuid);
    }

    private JSONObject tagsOf(String uuid) throws JSONException {
        return new JSONObject().put("uuid", uuid).put("tags", new JSONObject(tags.getOrDefault(uuid, Map.of())));
    }

    private JSONObject push(Map<String, List<String>> pushes, JSONObject push) throws JSONException {
        String pushId = push.getString("push_id");
        List<String> tokens = pushes.computeIfAbsent(pushId, id -> new CopyOnWriteArrayList<>());
        tokens.add(push.getString("device_token"));
        return new JSONObject().put("push_id", pushId).put("device_tokens", new JSONArray(tokens));
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
