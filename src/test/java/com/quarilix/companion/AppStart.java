package com.quarilix.companion;

import static com.quarilix.companion.Harness.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, left out of the default test run: Log in with the sample token, then print the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Harness.api();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Harness.type(a, "demo-token");
        Harness.click(a, "Log in");
        Harness.until(() -> text(a).contains("email: ") && text(a).contains("Log out") && text(a).contains("Booking bot"));
        System.out.println(text(a));
    }
}
