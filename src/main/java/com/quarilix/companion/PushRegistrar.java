/*
 * Registers and unregisters this device's push token with the server's /my/device endpoints
 * through ApiClient. register reports its outcome as a flag plus a readable message. The report
 * comes immediately when no token exists, and otherwise from ApiClient's worker thread. unregister
 * sends its request and ignores the result.
 */
package com.quarilix.companion;

import android.content.Context;

import org.json.JSONObject;

public class PushRegistrar {

    /** The device token that CompanionMessagingService.onNewToken kept, or null before Firebase gives one. */
    public static String getFcmToken(Context ctx) {
        return ctx.getSharedPreferences("quarilix_companion", Context.MODE_PRIVATE).getString("fcm_token", null);
    }

    public interface Result { void onDone(boolean ok, String message); }

    /**
     * botId is optional; when null the body omits it.
     */
    public static void register(String userToken, String deviceToken, String botId, final Result result) {
        if (deviceToken == null || deviceToken.isEmpty()) {
            // This runs synchronously on the caller's thread, unlike the success and failure
            // reports, which arrive later on the request thread.
            result.onDone(false, "No push token available (Firebase pending)");
            return;
        }
        try {
            JSONObject b = new JSONObject();
            b.put("platform", "android");
            b.put("device_token", deviceToken);
            if (botId != null) b.put("bot_id", botId);
            ApiClient.post("/my/device", userToken, b, new ApiClient.Callback() {
                @Override public void onOk(JSONObject res) { result.onDone(true, "Device registered for push"); }
                @Override public void onErr(String error) { result.onDone(false, "Push registration failed: " + error); }
            });
        } catch (Exception e) {
            result.onDone(false, "Push registration failed: " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget: both callbacks are empty, so the caller never learns whether the server
     * dropped the token.
     */
    public static void unregister(String userToken, String deviceToken) {
        if (deviceToken == null || deviceToken.isEmpty()) return;
        try {
            JSONObject b = new JSONObject();
            b.put("device_token", deviceToken);
            ApiClient.post("/my/device/unregister", userToken, b, new ApiClient.Callback() {
                @Override public void onOk(JSONObject res) { }
                @Override public void onErr(String error) { }
            });
        } catch (Exception ignored) { }
    }
}
