/*
 * Stand-in for the back end's API server, which can't be had here. It serves, on 127.0.0.1, the
 * contract that com.evtaria.network.ApiClient calls, from the accounts and settings in
 * stubs/stub-data.json: tokens are issued and checked for real, profiles are answered per account,
 * and received events are kept per account in memory. Used by the tests and the example only.
 */
package com.evtaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiStubServer {
    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Integer> receivedEvents = new ConcurrentHashMap<>();
    private volatile boolean optedOut;

    public ApiStubServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stub-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/evtaria/", this::handle);
        server.start();
    }

    /** The base URL for the evtaria.base_url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setOptedOut(boolean optedOut) {
        this.optedOut = optedOut;
    }

    public int receivedEvents(String username) {
        return receivedEvents.getOrDefault(username, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/evtaria".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/token")) {
                JSONObject request = new JSONObject(body);
                JSONObject account = account(request.optString("username"));
                if (!data.getString("api_key").equals(request.optString("api_key")) || account == null
                        || !account.getString("password").equals(request.optString("password"))) {
                    send(exchange, 401, error("wrong api key, username or password", 401));
                    return;
                }
                String token = UUID.randomUUID().toString();
                accountsByToken.put(token, account);
                send(exchange, 200, new JSONObject().put("token", token));
                return;
            }
            if (path.equals("/optout")) {
                send(exchange, 200, optedOut ? new JSONObject().put("value", true) : new JSONObject());
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("token");
            JSONObject account = token == null ? null : accountsByToken.get(token);
            if (account == null) {
                send(exchange, 401, error("token is not valid", 1601));
            } else if (path.equals("/settings")) {
                send(exchange, 200, new JSONObject().put("array", data.getJSONArray("settings")));
            } else if (!data.getString("api_key").equals(exchange.getRequestHeaders().getFirst("api_key"))) {
                send(exchange, 401, error("wrong api key", 401));
            } else if (path.startsWith("/profile") && !account.getBoolean("authorized")) {
                send(exchange, 401, error("this user's profile is not authorized", 1601));
            } else if (path.equals("/profile")) {
                send(exchange, 200, new JSONObject().put("array", account.getJSONArray("profile")));
            } else if (path.equals("/profile/auth")) {
                send(exchange, 200, new JSONObject().put("authorized", true));
            } else if (path.equals("/events")) {
                int count = new JSONArray(body).length();
                receivedEvents.merge(account.getString("username"), count, Integer::sum);
                send(exchange, 200, new JSONObject().put("received", count));
            } else {
                send(exchange, 404, error("no such call", 404));
            }
        } catch (Exception e) {
            send(exchange, 400, error(String.valueOf(e.getMessage()), 400));
        }
    }

    private JSONObject account(String username) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(String message, int code) {
        return new JSONObject(Map.of("error", message, "code", code));
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
