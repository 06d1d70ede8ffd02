/*
 * Handles the "Take over" notification button. It checks the broadcast's action and extras, and
 * reads the user token from the same preferences file the messaging service writes. It then asks
 * the server to take over the conversation through ApiClient. The outcome replaces the original
 * notification through TakeoverNotify.showResult.
 */
package com.quarilix.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class TakeoverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !TakeoverNotify.ACTION_TAKE_OVER.equals(intent.getAction())) return;
        String botId = intent.getStringExtra(TakeoverNotify.EXTRA_BOT_ID);
        String convId = intent.getStringExtra(TakeoverNotify.EXTRA_CONV_ID);
        // Defaults to 0, the id notifIdFor gives a null conversation id.
        int notifId = intent.getIntExtra(TakeoverNotify.EXTRA_NOTIF_ID, 0);
        // Without both ids the receiver returns without any notification update, so the take-over
        // prompt stays as it was.
        if (botId == null || convId == null) return;

        SharedPreferences sp = context.getSharedPreferences("quarilix_companion", Context.MODE_PRIVATE);
        String token = sp.getString("user_token", null);
        if (token == null || token.isEmpty()) {
            TakeoverNotify.showResult(context, notifId, false);
            return;
        }

        // goAsync keeps the broadcast alive while the request runs on ApiClient's thread; each
        // callback path calls finish exactly once to release it.
        final PendingResult pending = goAsync();
        ApiClient.conversationAction(token, botId, convId, "takeover", null, new ApiClient.Callback() {
            @Override public void onOk(JSONObject response) {
                TakeoverNotify.showResult(context, notifId, true);
                pending.finish();
            }
            @Override public void onErr(String error) {
                TakeoverNotify.showResult(context, notifId, false);
                pending.finish();
            }
        });
    }
}
