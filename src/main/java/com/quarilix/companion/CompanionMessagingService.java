/*
 * Receives push data messages and routes them by their "type" field. "refresh" and "message"
 * pushes are handed to MainActivity's static hooks when the app can show them, while "takeover"
 * pushes, and visitor messages arriving while the app is hidden, become system notifications
 * through TakeoverNotify. Any other type is dropped. New push tokens are stored in the shared
 * "quarilix_companion" preferences and, when a user is logged in, registered with the server
 * through PushRegistrar.
 */
package com.quarilix.companion;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CompanionMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null || message.getData() == null) return;
        String type = message.getData().get("type");
        if ("refresh".equals(type)) {
            MainActivity.requestLiveRefresh();
            return;
        }
        if ("message".equals(type)) {
            String conv = message.getData().get("conversation_id");
            String bot = message.getData().get("bot_id");
            String role = message.getData().get("role");
            String content = message.getData().get("content");
            String at = message.getData().get("created_at");
            String status = message.getData().get("status");
            // Only the exact string "1" counts as truncated; a missing key means not truncated.
            boolean truncated = "1".equals(message.getData().get("truncated"));

            if (conv == null || conv.isEmpty()) return;

            // The order of checks matters: an open conversation gets the message appended in
            // place, a visible app only gets it noted, and only a hidden app can raise a
            // notification.
            if (MainActivity.isDetailOpen(conv)) {
                MainActivity.appendLiveMessage(conv, role, content, at, truncated);
            } else if (MainActivity.isVisible()) {
                MainActivity.noteLiveMessage(conv, bot, role, content, at, status);
            } else if ("user".equals(role) && "human".equals(status)) {
                TakeoverNotify.showMessage(this, bot, conv, content);
            }
            return;
        }
        if (!"takeover".equals(type)) return;

        String botId = message.getData().get("bot_id");
        String botName = message.getData().get("bot_name");
        String conversationId = message.getData().get("conversation_id");
        String snippet = message.getData().get("snippet");
        TakeoverNotify.showTakeover(this, botId, botName, conversationId, snippet);
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences sp = getSharedPreferences("quarilix_companion", MODE_PRIVATE);
        // The token is saved before the login check so PushRegistrar.getFcmToken can supply it to
        // a later login.
        sp.edit().putString("fcm_token", token).apply();
        String userToken = sp.getString("user_token", null);
        if (userToken == null || userToken.isEmpty() || token == null || token.isEmpty()) return;
        // The outcome is ignored; a failed registration is not retried here.
        PushRegistrar.register(userToken, token, null, new PushRegistrar.Result() {
            @Override public void onDone(boolean ok, String message) { }
        });
    }
}
