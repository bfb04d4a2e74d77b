// Stand-in for the agency server that pairs phones and holds sign-in requests: a small working
// server on 127.0.0.1 (port chosen at start) for the app's four ops, pair, register, pending and
// decide. In place of the website, plain methods issue approval setups and start requests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgencyServer implements AutoCloseable {
    public static final class Request {
        public final String id, digits, ref, kind, clientLabel, actionLabel, summary; final long expires; String outcome = "pending";
        Request(String ref, String kind, String clientLabel, String actionLabel, String summary, int seconds) {
            id = hex(32); digits = String.format("%02d", RANDOM.nextInt(100)); this.ref = ref; this.kind = kind; this.clientLabel = clientLabel; this.actionLabel = actionLabel; this.summary = summary;
            expires = System.currentTimeMillis() + seconds * 1000L;
        }
        boolean live() { return outcome.equals("pending") && System.currentTimeMillis() < expires; }
    }
    private static final class Device { final int id; final String ref; String token; Device(int id, String ref, String token) { this.id = id; this.ref = ref; this.token = token; } }
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer http; private final String endpoint;
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Request> requests = new HashMap<>();

    public AgencyServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); http.createContext("/", this::handle); http.start();
        endpoint = "http://127.0.0.1:" + http.getAddress().getPort() + "/authenticator";
    }
    @Override public void close() { http.stop(0); }

    /** The website's "Create approval setup": a one-use ticket for the account ref. */
    public synchronized String approvalSetup(String ref) {
        String ticket = hex(16); tickets.put(ticket, ref);
        String json = new JSONObject(Map.of("ref", ref, "endpoint", endpoint, "ticket", ticket)).toString();
        return "DMAP1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
    public synchronized Request startSignIn(String ref, String clientLabel, int seconds) { return keep(new Request(ref, "signin", clientLabel, "", "", seconds)); }
    public synchronized Request startAction(String ref, String clientLabel, String actionLabel, String summary, int seconds) { return keep(new Request(ref, "action", clientLabel, actionLabel, summary, seconds)); }
    public synchronized String outcome(String id) { return requests.get(id).outcome; }
    /** The push token that the newest device linked to the account last sent, or null. */
    public synchronized String token(String ref) { String token = null; for (Device device : devices.values()) if (device.ref.equals(ref)) token = device.token; return token; }

    private Request keep(Request request) { requests.put(request.id, request); return request; }
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) { reply = answer(body, auth == null || !auth.startsWith("Bearer ") ? null : devices.get(auth.substring(7))); }
        } catch (Failure failure) { status = failure.status; reply = new JSONObject(Map.of("error", failure.getMessage())); }
        catch (Exception bad) { status = 400; reply = new JSONObject(Map.of("error", "Bad request.")); }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }
    private JSONObject answer(JSONObject body, Device device) throws Exception {
        String op = body.optString("op");
        if (op.equals("pair")) {
            String ref = tickets.get(body.optString("ticket"));
            if (ref == null || !ref.equals(body.optString("ref"))) throw new Failure(400, "This approval setup was already used or is invalid. Create a new one.");
            tickets.remove(body.optString("ticket")); String key = hex(32); Device paired = new Device(devices.size() + 1, ref, body.optString("fcm_token")); devices.put(key, paired);
            return new JSONObject().put("device_key", key).put("device_id", paired.id);
        }
        if (device == null) throw new Failure(401, "This phone is not linked. Link sign-in approvals again.");
        if (op.equals("register")) { device.token = body.optString("fcm_token"); return new JSONObject().put("ok", true); }
        if (op.equals("pending")) {
            JSONArray list = new JSONArray();
            for (Request request : requests.values()) if (request.ref.equals(device.ref) && request.live()) list.put(new JSONObject().put("id", request.id).put("kind", request.kind).put("client_label", request.clientLabel)
                .put("action_label", request.actionLabel).put("summary", request.summary).put("expires_in", Math.max(1, (request.expires - System.currentTimeMillis()) / 1000)));
            return new JSONObject().put("requests", list);
        }
        if (op.equals("decide")) {
            Request request = requests.get(body.optString("request_id"));
            if (request == null || !request.ref.equals(device.ref) || !request.live()) throw new Failure(410, "This request expired or was already handled.");
            if (body.optString("decision").equals("deny")) { request.outcome = "denied"; return new JSONObject().put("message", "Request denied."); }
            if (!body.optString("decision").equals("approve")) throw new Failure(400, "Unknown decision.");
            if (!request.digits.equals(body.optString("number"))) throw new Failure(403, "Those digits do not match your login screen.");
            request.outcome = "approved"; return new JSONObject().put("message", "Approved. Return to your login screen.");
        }
        throw new Failure(400, "Unknown op.");
    }
    private static String hex(int bytes) { byte[] value = new byte[bytes]; RANDOM.nextBytes(value); StringBuilder text = new StringBuilder(); for (byte b : value) text.append(String.format("%02x", b)); return text.toString(); }
    private static final class Failure extends Exception { final int status; Failure(int status, String message) { super(message); this.status = status; } }
}
