/*
 * Wraps the companion platform's REST API as fire-and-forget calls that report back through a
 * Callback. Each public endpoint method builds a path under PREFIX, with its query values passed
 * through enc. It then reaches run via get or post. run performs the HTTP exchange on a fresh
 * thread and turns the reply into either a JSONObject for onOk or a readable message for onErr. No
 * state is shared between calls beyond the BASE and PREFIX constants.
 */
package com.quarilix.companion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ApiClient {
    /**
     * Read once at class load from the "companion.api" system property, falling back to the
     * built-in host when the property is unset.
     */
    public static final String BASE = System.getProperty("companion.api", "https://companion-api.example");
    public static final String PREFIX = "/api/platform";

    public interface Callback { void onOk(JSONObject response); void onErr(String error); }

    /**
     * Starts one new thread per request and invokes cb from that thread, not the main thread, so
     * callers that touch views need to post back themselves.
     */
    private static void run(final String method, final String path, final String token, final JSONObject body, final Callback cb) {
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                URL url = new URL(BASE + PREFIX + path);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                // The header is added only for a non-empty token, so unauthenticated endpoints
                // such as plans and currency send no user header.
                if (token != null && !token.isEmpty()) c.setRequestProperty("X-User-Token", token);
                if (body != null) {
                    c.setDoOutput(true);
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    OutputStream os = c.getOutputStream();
                    os.write(data); os.close();
                }
                int code = c.getResponseCode();
                // Non-2xx replies are read from the error stream, which can be null when the
                // server sends no body; hence the null check below.
                InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                }
                String text = sb.toString();
                if (code >= 200 && code < 300) {
                    JSONObject json;
                    // A 2xx body that is not a JSON object is wrapped rather than failing: a plain
                    // "OK" reaches onOk as {"raw":"OK"}.
                    try { json = new JSONObject(text); } catch (Exception e) { json = new JSONObject(); json.put("raw", text); }
                    cb.onOk(json);
                } else {
                    String msg = "HTTP " + code;
                    // The server's "message" field is preferred over "error": a 404 with
                    // {"error":"not found"} becomes "HTTP 404: not found". A non-JSON body is
                    // appended verbatim instead.
                    try { JSONObject j = new JSONObject(text); if (j.has("message")) msg += ": " + j.optString("message"); else if (j.has("error")) msg += ": " + j.optString("error"); }
                    catch (Exception e) { if (!text.isEmpty()) msg += ": " + text; }
                    if (code == 401) msg += " (token invalid — please log in again)";
                    cb.onErr(msg);
                }
            } catch (Exception e) {
                // Covers connection failures, timeouts and URL errors alike, so every failure
                // still reaches the caller through onErr.
                cb.onErr("Network error: " + e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }}).start();
    }

    public static void get(String path, String token, Callback cb) { run("GET", path, token, null, cb); }
    public static void post(String path, String token, JSONObject body, Callback cb) { run("POST", path, token, body, cb); }

    /**
     * Form-style encoding, so a space becomes "+" rather than "%20".
     */
    public static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    public static void myProfile(String token, Callback cb) { get("/my/profile", token, cb); }
    public static void myBots(String token, Callback cb) { get("/my/bots", token, cb); }
    public static void botDetail(String token, String botId, Callback cb) { get("/bots?id=" + enc(botId), token, cb); }
    public static void leads(String token, String botId, Callback cb) { get("/leads?bot_id=" + enc(botId), token, cb); }
    public static void conversations(String token, String botId, Callback cb) { get("/conversations?bot_id=" + enc(botId), token, cb); }
    public static void conversationMessages(String token, String botId, String conversationId, Callback cb) {
        get("/chat/poll?bot_id=" + enc(botId) + "&conversation_id=" + enc(conversationId), token, cb);
    }
    public static void conversationAction(String token, String botId, String conversationId, String action, String text, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("bot_id", botId);
            if (text != null) b.put("message", text);
            // Only the conversation id is encoded; action is placed into the path as given. A null
            // text leaves "message" out of the body entirely.
            post("/conversations/" + enc(conversationId) + "/" + action, token, b, cb);
        } catch (Exception e) { cb.onErr("Could not build request: " + e.getMessage()); }
    }
    public static void domains(String token, String botId, Callback cb) { get("/domains?bot_id=" + enc(botId), token, cb); }
    public static void analytics(String token, String botId, Callback cb) { get("/analytics?bot_id=" + enc(botId), token, cb); }
    public static void plans(Callback cb) { get("/plans", null, cb); }
    public static void currency(Callback cb) { get("/currency", null, cb); }
}
