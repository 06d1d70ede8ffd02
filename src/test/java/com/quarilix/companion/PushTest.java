package com.quarilix.companion;

import static com.quarilix.companion.Harness.click;
import static com.quarilix.companion.Harness.text;
import static com.quarilix.companion.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private CompanionMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Harness.api();
        service = Robolectric.setupService(CompanionMessagingService.class);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void message(String conv, String role, String content, String status, String truncated) {
        push("type", "message", "conversation_id", conv, "bot_id", "b1", "role", role, "content", content, "created_at", "10:00", "status", status, "truncated", truncated);
    }

    private String title(String conv) { return notifications.getNotification(TakeoverNotify.notifIdFor(conv)).extras.getString(Notification.EXTRA_TITLE); }

    private void pressTakeOver(String conv) throws Exception { notifications.getNotification(TakeoverNotify.notifIdFor(conv)).actions[0].actionIntent.send(); }

    private static JSONObject ada() throws Exception { return Harness.api().data.getJSONArray("users").getJSONObject(0); }

    /** Read under the stand-in's lock, since its handler may be adding a token meanwhile. */
    private static String devices() throws Exception {
        synchronized (Harness.api()) { return String.valueOf(ada().optJSONArray("devices")); }
    }

    @Test
    public void refreshReloadsTheScreenShown() throws Exception {
        Harness.logInAs("demo-token");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        until(() -> text(a).contains("Shop helper"));
        ada().getJSONArray("bots").getJSONObject(1).put("name", "Bookings today");
        push("type", "refresh");
        until(() -> text(a).contains("Bookings today"));
    }

    @Test
    public void messageIsAppendedNotedOrNotifiedByWhereTheAppIs() throws Exception {
        Harness.logInAs("demo-token");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Harness.conversation("b1", "c2")).setup();
        MainActivity a = c.get();
        until(() -> text(a).contains("user: I want a refund"));
        message("c2", "user", "Still there?", "human", "0");
        until(() -> text(a).contains("user: Still there?  (10:00)"));
        message("c2", "user", "Cut", "human", "1");
        until(() -> !text(a).contains("Still there?"));
        assertFalse(text(a).contains("Cut"));

        a.onBackPressed();
        until(() -> text(a).contains("c2 [human]"));
        message("c2", "user", "Anyone?", "human", "0");
        until(() -> text(a).contains("New: user: Anyone?  (10:00)"));

        c.pause().stop();
        message("c2", "assistant", "Bot text", "human", "0");
        message("c2", "user", "Bot chat", "bot", "0");
        message("", "user", "Nowhere", "human", "0");
        assertEquals(0, notifications.size());
        message("c2", "user", "Hello?", "human", "0");
        Notification n = notifications.getNotification(TakeoverNotify.notifIdFor("c2"));
        assertEquals("New message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello?", n.extras.getString(Notification.EXTRA_TEXT));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        until(() -> text(opened).contains("user: I want a refund"));
    }

    @Test
    public void takeOverButtonTakesTheChatOver() throws Exception {
        Harness.logInAs("demo-token");
        push("type", "takeover", "bot_id", "b1", "bot_name", "Shop helper", "conversation_id", "c3", "snippet", "Is anyone there?");
        Notification n = notifications.getNotification(TakeoverNotify.notifIdFor("c3"));
        assertEquals("Shop helper needs a human", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Take over", n.actions[0].title);
        pressTakeOver("c3");
        until(() -> "Taken over".equals(title("c3")));
        var receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).broadcastReceiver;
        assertEquals(true, shadowOf(receiver).wentAsync());
        assertEquals("human", ada().getJSONArray("bots").getJSONObject(0).getJSONArray("conversations").getJSONObject(2).getString("status"));
    }

    @Test
    public void takeOverFailsWithoutLoginOrWhenRefused() throws Exception {
        push("type", "takeover", "bot_id", "b1", "bot_name", "Shop helper", "conversation_id", "c1");
        pressTakeOver("c1");
        until(() -> "Take over failed".equals(title("c1")));

        Harness.logInAs("demo-token");
        push("type", "takeover", "bot_id", "b9", "bot_name", "Other bot", "conversation_id", "c9");
        pressTakeOver("c9");
        until(() -> "Take over failed".equals(title("c9")));
    }

    @Test
    public void deviceIsRegisteredOnNewTokenAndLogInAndUnregisteredOnLogOut() throws Exception {
        Harness.logInAs("demo-token");
        service.onNewToken("fcm-while-logged-in");
        until(() -> devices().contains("fcm-while-logged-in"));

        Harness.logInAs(null);
        service.onNewToken("fcm-before-log-in");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Harness.type(a, "demo-token");
        click(a, "Log in");
        until(() -> text(a).contains("Device registered for push") && devices().contains("fcm-before-log-in"));
        click(a, "Log out");
        until(() -> !devices().contains("fcm-before-log-in"));
        assertNull(a.getSharedPreferences("quarilix_companion", Context.MODE_PRIVATE).getString("user_token", null));
    }
}
