package com.evtaria.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.evtaria.api.PGException;
import com.evtaria.sensor.service.SensorServiceController;
import com.evtaria.util.Logger;

/**
 * HTTP client of the back end's API, at the URLs SensorServiceController.buildUrl makes. A 2xx
 * answer gives its JSON body; an error answer {"error": message, "code": n} gives
 * PGException(message, n); a request that got no answer gives PGException with code 0.
 */
public final class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Result of an asynchronous call, reported on the thread that made the request.
     */
    public static class ApiCallback {
        public void onSuccess(JSONObject object) {
            Logger.INSTANCE.debug(TAG, "API call succeeded");
        }

        public void onFailure(Exception result) {
            Logger.INSTANCE.error(TAG, "API call failed: " + result.getMessage());
        }
    }

    private ApiClient() {
    }

    /**
     * Synchronous. Returns the token issued for the account, or throws.
     */
    public static String fetchToken(String apiKey, String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("api_key", apiKey);
        body.put("username", username);
        body.put("password", password);
        return call("POST", "/token", new HashMap<String, String>(), body.toString()).getString("token");
    }

    public static void fetchSettings(String token, ApiCallback callback) {
        callAsync("/settings", headers(null, token), callback);
    }

    public static void checkOptOut(final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = null;
                try {
                    response = request("GET", "/optout", new HashMap<String, String>(), null);
                } catch (IOException e) {
                    Logger.INSTANCE.error(TAG, "Opt-out check failed: " + e.getMessage());
                }
                listener.onResponse(response);
            }
        }).start();
    }

    public static void fetchProfile(String apiKey, String token, String uniqueIdType, String uniqueId,
            ApiCallback callback) {
        callAsync("/profile" + profileQuery(uniqueIdType, uniqueId), headers(apiKey, token), callback);
    }

    public static void checkProfileAuthorization(String apiKey, String token, String uniqueIdType,
            String uniqueId, ApiCallback callback) {
        callAsync("/profile/auth" + profileQuery(uniqueIdType, uniqueId), headers(apiKey, token), callback);
    }

    /**
     * Synchronous. Uploads one batch of events, the text of a JSON array, and returns the answer.
     */
    public static JSONObject uploadEvents(String apiKey, String token, String events) throws Exception {
        return call("POST", "/events", headers(apiKey, token), events);
    }

    private static Map<String, String> headers(String apiKey, String token) {
        Map<String, String> headers = new HashMap<String, String>();
        if (apiKey != null) {
            headers.put("api_key", apiKey);
        }
        if (token != null) {
            headers.put("token", token);
        }
        return headers;
    }

    private static String profileQuery(String uniqueIdType, String uniqueId) {
        return "?unique_id=" + encode(uniqueId) + "&unique_id_type=" + encode(uniqueIdType);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void callAsync(final String path, final Map<String, String> headers, final ApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    result = call("GET", path, headers, null);
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(result);
            }
        }).start();
    }

    private static JSONObject call(String method, String path, Map<String, String> headers, String body)
            throws Exception {
        ApiResponse response;
        try {
            response = request(method, path, headers, body);
        } catch (IOException e) {
            throw new PGException(e.toString(), 0);
        }
        String text = response.getBody();
        JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        if (response.getStatusCode() / 100 == 2) {
            return json;
        }
        throw new PGException(json.optString("error", "HTTP " + response.getStatusCode()),
                json.optInt("code", response.getStatusCode()));
    }

    private static ApiResponse request(String method, String path, Map<String, String> headers, String body)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(SensorServiceController.buildUrl(path)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(status, in == null ? "" : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
