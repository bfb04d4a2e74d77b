/*
 * Keeps the push token in the private "push" preferences, checks an approval setup's text and
 * sends JSON POSTs to the agency server. initialize asks Firebase Messaging for the token and
 * stores it when it arrives; token() returns an empty string until then. setup and request are
 * independent static helpers that share no state.
 */
package com.raldetia.authenticator;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The push token, the approval setup ("DMAP1:" + base64url JSON of ref, endpoint and ticket) and
 * JSON calls to the agency server.
 */
final class PushClient {
    private PushClient() {}
    /**
     * The listener holds the application context rather than the caller's, because the token can
     * arrive after the caller is gone.
     */
    static void initialize(Context context) { Context app = context.getApplicationContext(); FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> keep(app, token)); }
    static void keep(Context context, String token) { context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply(); }
    static String token(Context context) { return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", ""); }
    static JSONObject setup(String value) {
        try {
            String text = value.trim(); if (!text.startsWith("DMAP1:")) throw new IllegalArgumentException();
            JSONObject setup = new JSONObject(new String(Base64.getUrlDecoder().decode(text.substring(6)), StandardCharsets.UTF_8));
            URI endpoint = new URI(setup.optString("endpoint")); String scheme = endpoint.getScheme();
            // ref must be 64 lowercase hex characters, endpoint an http or https URI with a host,
            // and ticket non-empty; any other fields come back unchanged in the returned object.
            if (!setup.optString("ref").matches("[a-f0-9]{64}") || !("http".equals(scheme) || "https".equals(scheme)) || endpoint.getHost() == null || setup.optString("ticket").isEmpty()) throw new IllegalArgumentException();
            return setup;
        } catch (IllegalArgumentException x) { throw x; } catch (Exception x) { throw new IllegalArgumentException(x); }
    }
    /**
     * A reply outside 2xx throws with the server's "error" text, or with no message, so the
     * caller shows its own.
     */
    static JSONObject request(String endpoint, String key, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            http.setConnectTimeout(15000); http.setReadTimeout(15000); http.setDoOutput(true); http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json"); if (!key.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = http.getResponseCode(); boolean ok = status >= 200 && status < 300;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The error stream can be null, in which case the loop reads nothing and the reply
            // text stays empty.
            try (InputStream in = ok ? http.getInputStream() : http.getErrorStream()) { byte[] chunk = new byte[4096]; for (int n; in != null && (n = in.read(chunk)) > 0; ) reply.write(chunk, 0, n); }
            String text = reply.toString("UTF-8");
            if (ok) return new JSONObject(text);
            // A body that is not JSON or has no "error" field leaves error null; a 2xx body that
            // is not JSON throws from the JSONObject constructor instead.
            String error = null; try { error = new JSONObject(text).optString("error", null); } catch (Exception ignored) {}
            throw new IOException(error);
        } finally { http.disconnect(); }
    }
}
