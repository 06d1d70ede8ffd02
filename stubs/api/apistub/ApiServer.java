// Stand-in for the platform API server, which can't be had here: serves on 127.0.0.1, under
// /api/platform, what ApiClient calls, computed from stubs/api/data.json. Run: ApiServer PORT DATA_FILE.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    public final JSONObject data;
    private final HttpServer http;

    private static class Status extends Exception {
        final int code;
        Status(int code, String message) { super(message); this.code = code; }
    }

    private ApiServer(int port, String file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/platform", this::handle);
        http.start();
    }

    public static ApiServer start(int port, String file) throws Exception { return new ApiServer(port, file); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        System.out.println("Platform API stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0]), args[1]).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            out = route(ex).toString();
        } catch (Exception e) {
            code = e instanceof Status ? ((Status) e).code : 500;
            out = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private synchronized JSONObject route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/api/platform".length());
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        if (path.equals("/plans")) return new JSONObject().put("plans", data.getJSONArray("plans"));
        if (path.equals("/currency")) return new JSONObject().put("currency", data.getString("currency"));

        JSONObject user = find(data.getJSONArray("users"), "token", ex.getRequestHeaders().getFirst("X-User-Token"), 401, "invalid token");
        JSONObject body = "POST".equals(ex.getRequestMethod())
                ? new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject out = new JSONObject();
        JSONArray list = new JSONArray();
        switch (path) {
            case "/my/profile":
                return out.put("name", user.getString("name")).put("email", user.getString("email"));
            case "/my/bots":
                for (int i = 0; i < user.getJSONArray("bots").length(); i++) list.put(scalars(user.getJSONArray("bots").getJSONObject(i)));
                return out.put("bots", list);
            case "/my/device":
                user.append("devices", body.getString("device_token"));
                return out.put("ok", true);
            case "/my/device/unregister":
                JSONArray devices = user.optJSONArray("devices");
                for (int i = devices == null ? -1 : devices.length() - 1; i >= 0; i--) {
                    if (devices.getString(i).equals(body.getString("device_token"))) devices.remove(i);
                }
                return out.put("ok", true);
            case "/bots":
                return scalars(bot(user, q.get("id")));
            case "/leads":
                return out.put("leads", bot(user, q.get("bot_id")).getJSONArray("leads"));
            case "/domains":
                return out.put("domains", bot(user, q.get("bot_id")).getJSONArray("domains"));
            case "/conversations":
                JSONArray convs = bot(user, q.get("bot_id")).getJSONArray("conversations");
                for (int i = 0; i < convs.length(); i++) {
                    JSONArray m = convs.getJSONObject(i).getJSONArray("messages");
                    list.put(scalars(convs.getJSONObject(i))
                            .put("last_message", m.length() == 0 ? "" : m.getJSONObject(m.length() - 1).getString("content")));
                }
                return out.put("conversations", list);
            case "/chat/poll":
                JSONObject conv = conversation(bot(user, q.get("bot_id")), q.get("conversation_id"));
                return out.put("status", conv.getString("status")).put("messages", conv.getJSONArray("messages"));
            case "/analytics":
                JSONObject bot = bot(user, q.get("bot_id"));
                int messages = 0, human = 0;
                for (int i = 0; i < bot.getJSONArray("conversations").length(); i++) {
                    JSONObject c = bot.getJSONArray("conversations").getJSONObject(i);
                    messages += c.getJSONArray("messages").length();
                    if ("human".equals(c.getString("status"))) human++;
                }
                return out.put("conversations", bot.getJSONArray("conversations").length()).put("human", human)
                        .put("messages", messages).put("leads", bot.getJSONArray("leads").length());
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("conversations")) {
            JSONObject conv = conversation(bot(user, body.optString("bot_id")), URLDecoder.decode(parts[2], "UTF-8"));
            if (parts[3].equals("takeover")) return out.put("status", conv.put("status", "human").getString("status"));
            if (parts[3].equals("reply")) {
                JSONObject m = new JSONObject().put("role", "operator").put("content", body.getString("message"))
                        .put("created_at", String.format("%tF %<tR", new Date()));
                conv.getJSONArray("messages").put(m);
                return m;
            }
        }
        throw new Status(404, "not found");
    }

    private static JSONObject bot(JSONObject user, String id) throws Exception { return find(user.getJSONArray("bots"), "id", id, 404, "not found"); }

    private static JSONObject conversation(JSONObject bot, String id) throws Exception { return find(bot.getJSONArray("conversations"), "id", id, 404, "not found"); }

    /** The item of list whose key holds value, or else the error of that code. */
    private static JSONObject find(JSONArray list, String key, String value, int code, String message) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString(key).equals(value)) return list.getJSONObject(i);
        throw new Status(code, message);
    }

    /** The object's plain fields, without its nested lists. */
    private static JSONObject scalars(JSONObject o) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!(o.get(k) instanceof JSONArray)) out.put(k, o.get(k));
        }
        return out;
    }
}
