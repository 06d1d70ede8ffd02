package com.quarilix.companion;

import static com.quarilix.companion.Harness.click;
import static com.quarilix.companion.Harness.text;
import static com.quarilix.companion.Harness.until;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startApi() throws Exception { Harness.api(); }

    @Test
    public void logInRefusesAWrongTokenAndOpensHomeWithTheRightOne() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Harness.type(a, "wrong");
        click(a, "Log in");
        until(() -> text(a).contains("HTTP 401: invalid token (token invalid"));
        Harness.type(a, "demo-token");
        click(a, "Log in");
        until(() -> text(a).contains("Shop helper") && text(a).contains("name: Ada Operator"));
        assertEquals("demo-token", a.getSharedPreferences("quarilix_companion", Context.MODE_PRIVATE).getString("user_token", null));
    }

    @Test
    public void botScreenShowsDetailAnalyticsDomainsLeadsAndConversations() throws Exception {
        Harness.logInAs("demo-token");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        until(() -> text(a).contains("Shop helper"));
        click(a, "Shop helper");
        until(() -> text(a).contains("language: en") && text(a).contains("leads: 1") && text(a).contains("www.shop.example")
                && text(a).contains("name: Bo Visitor") && text(a).contains("c2 [human] I want a refund"));
        click(a, "c2 ");
        until(() -> text(a).contains("user: I want a refund"));
    }

    @Test
    public void conversationTakesOverAndReplies() throws Exception {
        Harness.logInAs("demo-token");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, Harness.conversation("b1", "c1")).setup().get();
        until(() -> text(a).contains("Status: bot") && text(a).contains("user: Do you ship to Norway?"));
        click(a, "Take over");
        until(() -> text(a).contains("Status: human"));
        Harness.type(a, "On its way");
        click(a, "Send");
        until(() -> text(a).contains("operator: On its way"));
    }

    @Test
    public void plansShowWithoutToken() throws Exception {
        Harness.logInAs("demo-token");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        click(a, "Plans");
        until(() -> text(a).contains("name: Pro, price: 29, bots: 10") && text(a).contains("currency: EUR"));
    }

    @Test
    public void pullAtTheTopReloads() throws Exception {
        Harness.logInAs("demo-token");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        until(() -> text(a).contains("Shop helper"));
        Harness.api().data.getJSONArray("users").getJSONObject(0).getJSONArray("bots").getJSONObject(1).put("name", "Bookings");
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 1, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 1, 300, 0));
        until(() -> text(a).contains("Bookings"));
    }
}
