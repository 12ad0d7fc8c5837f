// Stand-in for the web app's API server, which can't be had here (see README): a small working
// replacement on the JDK's com.sun.net.httpserver, its state in memory, started in-process.
package com.seldetix.api;

import com.fasterxml.jackson.jr.ob.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the calls the app makes under its API_URL. Accounts are keyed by email (a Facebook
 * account by its Facebook token); each has one app token, which the other calls are made under.
 */
public class ApiServer {
    /** Each call received, as its path and the header it was made under. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Registration id to the account email, or "anonymous " and the anonymous id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Account email to its last "latitude,longitude". */
    public final Map<String, String> locations = new ConcurrentHashMap<>();
    /** Account email to its last uploaded photo. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> emailsByToken = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String root;

    /** Starts serving on this machine at the port and path of apiUrl, e.g. http://localhost:18765/api/. */
    public static ApiServer start(String apiUrl) throws IOException {
        return new ApiServer(URI.create(apiUrl));
    }

    private ApiServer(URI apiUrl) throws IOException {
        root = apiUrl.getPath();
        server = HttpServer.create(new InetSocketAddress("localhost", apiUrl.getPort()), 0);
        server.createContext(root, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates an account; gives its token, or null when the email is taken. */
    public synchronized String signUp(String email, String password) {
        if (passwords.containsKey(email)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        passwords.put(email, password);
        tokens.put(email, token);
        emailsByToken.put(token, email);
        return token;
    }

    public String tokenOf(String email) {
        return tokens.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(root.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("Starsnapp-Token");
        String anonymousId = exchange.getRequestHeaders().getFirst("Seldetix-Anonymous-Id");
        received.add(call + (token != null ? " token " + token : anonymousId != null ? " anonymous " + anonymousId : ""));
        String email = token == null ? null : emailsByToken.get(token);

        Map<String, Object> reply = new HashMap<>();
        int status = 200;
        if (call.equals("users/sign_up") || call.equals("users/sign_in") || call.equals("users/facebook")) {
            Map<String, Object> request = JSON.std.mapFrom(body);
            String error = call.equals("users/sign_up") ? signUp(request)
                    : call.equals("users/sign_in") ? signIn(request) : facebook(request);
            if (error == null) {
                reply.put("token", tokens.get(String.valueOf(request.get("email"))));
            } else {
                status = 422;
                reply.put("error", error);
            }
        } else if (call.equals("devices") && (email != null || token == null && anonymousId != null)) {
            devices.put(form(body).get("registration_id"), email != null ? email : "anonymous " + anonymousId);
        } else if (call.equals("users/location") && email != null) {
            Map<String, String> form = form(body);
            locations.put(email, form.get("latitude") + "," + form.get("longitude"));
        } else if (call.equals("photos") && email != null) {
            photos.put(email, photo(body, exchange.getRequestHeaders().getFirst("Content-Type")));
        } else {
            status = 401;
            reply.put("error", "Unknown token or call: " + call);
        }

        byte[] response = JSON.std.asBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private String signUp(Map<String, Object> request) {
        if (!String.valueOf(request.get("password")).equals(request.get("password_confirmation"))) {
            return "Password confirmation doesn't match Password";
        }
        String email = String.valueOf(request.get("email"));
        return signUp(email, String.valueOf(request.get("password"))) == null ? "Email has already been taken" : null;
    }

    private String signIn(Map<String, Object> request) {
        String password = passwords.get(String.valueOf(request.get("email")));
        return password != null && password.equals(request.get("password")) ? null : "Invalid email or password.";
    }

    /** A Facebook token whose expiry (epoch milliseconds) has not passed signs in its own account. */
    private String facebook(Map<String, Object> request) {
        long expiresAt = Long.parseLong(String.valueOf(request.get("oauth_expires_at")));
        if (expiresAt <= System.currentTimeMillis()) {
            return "Facebook token has expired";
        }
        String account = "facebook " + request.get("oauth_token");
        signUp(account, "");
        request.put("email", account);
        return null;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** The bytes of the multipart part named "photo". */
    private static byte[] photo(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"photo\"")) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
    }
}
