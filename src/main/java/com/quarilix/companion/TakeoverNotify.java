/*
 * Builds and posts the app's notifications on the "human_chats" channel. showTakeover and
 * showMessage start them, and showResult reports what happened after a take-over. The notification
 * id comes from notifIdFor, which hashes the conversation id. Every notification for one
 * conversation therefore replaces the previous one: a take-over prompt is later overwritten by its
 * own result. The "Take over" button sends a broadcast to TakeoverReceiver carrying the bot id,
 * conversation id and notification id.
 */
package com.quarilix.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class TakeoverNotify {

    public static final String CHANNEL_ID = "human_chats";
    public static final String ACTION_TAKE_OVER = "com.quarilix.companion.TAKE_OVER";
    public static final String EXTRA_BOT_ID = "bot_id";
    public static final String EXTRA_CONV_ID = "conversation_id";
    public static final String EXTRA_NOTIF_ID = "notif_id";

    /**
     * Equal ids always map to the same notification slot. A null id maps to 0, and two different
     * ids can also share a slot if their hash codes collide.
     */
    public static int notifIdFor(String conversationId) {
        return conversationId != null ? conversationId.hashCode() : 0;
    }

    /**
     * Called before every build; re-creating an existing channel leaves it unchanged.
     */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Human chats", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Posted when a visitor chat needs a human.");
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private static PendingIntent openApp(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every plain open-app intent, so they all resolve to one
        // PendingIntent that FLAG_UPDATE_CURRENT keeps refreshing.
        return PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openConversationApp(Context ctx, String botId, String conversationId, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_BOT_ID, botId);
        i.putExtra(EXTRA_CONV_ID, conversationId);
        // The same ids are stored under two pairs of keys, so MainActivity can read either the
        // shared EXTRA_ constants or the "open_" keys.
        i.putExtra("open_conv_id", conversationId);
        i.putExtra("open_bot_id", botId);
        // Using the notification id as request code keeps each conversation's PendingIntent, and
        // its extras, separate from the others.
        return PendingIntent.getActivity(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    private static Notification build(Context ctx, String title, String text,
                                      boolean withTakeOver, String botId, String conversationId,
                                      int notifId) {
        ensureChannel(ctx);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setContentTitle(title)
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentIntent(openApp(ctx))
         .setAutoCancel(true);

        if (withTakeOver) {
            Intent ti = new Intent(ctx, TakeoverReceiver.class);
            ti.setAction(ACTION_TAKE_OVER);
            ti.putExtra(EXTRA_BOT_ID, botId);
            ti.putExtra(EXTRA_CONV_ID, conversationId);
            ti.putExtra(EXTRA_NOTIF_ID, notifId);
            // The request code is notifId, so each conversation gets its own broadcast
            // PendingIntent; a shared code would let the latest extras overwrite those of older
            // buttons.
            PendingIntent tp = PendingIntent.getBroadcast(ctx, notifId, ti,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Action.Builder ab = new Notification.Action.Builder(
                    null, "Take over", tp);
            b.addAction(ab.build());
        }
        return b.build();
    }

    public static void showTakeover(Context ctx, String botId, String botName,
                                     String conversationId, String snippet) {
        // Falls back to generic wording: a null bot name gives "A visitor needs a human".
        String title = (botName == null || botName.isEmpty() ? "A visitor" : botName) + " needs a human";
        String text = (snippet == null || snippet.isEmpty()) ? "A chat was transferred to you." : snippet;
        int notifId = notifIdFor(conversationId);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifId, build(ctx, title, text, true, botId, conversationId, notifId));
        }
    }

    @SuppressWarnings("deprecation")
    public static void showMessage(Context ctx, String botId, String conversationId, String snippet) {
        String text = (snippet == null || snippet.isEmpty()) ? "A visitor sent a new message." : snippet;
        int notifId = notifIdFor(conversationId);
        ensureChannel(ctx);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setContentTitle("New message")
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentIntent(openConversationApp(ctx, botId, conversationId, notifId))
         .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, b.build());
    }

    /**
     * Posting under the original notifId replaces the take-over prompt. The result has no action
     * button, so the take-over cannot be triggered a second time from the same notification.
     */
    public static void showResult(Context ctx, int notifId, boolean success) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (success) {
            nm.notify(notifId, build(ctx, "Taken over",
                    "You are now handling this chat. Open the app to reply.",
                    false, null, null, notifId));
        } else {
            nm.notify(notifId, build(ctx, "Take over failed",
                    "Open the app to take over this chat.",
                    false, null, null, notifId));
        }
    }
}
