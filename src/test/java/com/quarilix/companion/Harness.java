package com.quarilix.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

/** Starts the API stand-in once and points ApiClient at it; reads and works the screen as a user would. */
final class Harness {
    private static ApiServer api;

    static synchronized ApiServer api() throws Exception {
        if (api == null) {
            api = ApiServer.start(0, "stubs/api/data.json");
            System.setProperty("companion.api", "http://127.0.0.1:" + api.port());
        }
        return api;
    }

    /** Waits for ApiClient's threads, running the main looper meanwhile. */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void logInAs(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("quarilix_companion", Context.MODE_PRIVATE)
                .edit().putString("user_token", token).apply();
    }

    /** The intent that a message notification opens MainActivity with. */
    static Intent conversation(String bot, String conv) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_bot_id", bot).putExtra("open_conv_id", conv);
    }

    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The first view of that type whose text starts with prefix. */
    static <T extends TextView> T find(View v, Class<T> type, String prefix) {
        if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(prefix)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, prefix);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, String label) {
        find(a.getWindow().getDecorView(), android.widget.Button.class, label).performClick();
    }

    static void type(Activity a, String text) {
        find(a.getWindow().getDecorView(), android.widget.EditText.class, "").setText(text);
    }
}
