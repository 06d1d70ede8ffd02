package com.quarilix.companion;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest {

    private static String answer(Consumer<ApiClient.Callback> call) throws Exception {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        call.accept(new ApiClient.Callback() {
            @Override public void onOk(JSONObject response) { out.add("ok " + response); }
            @Override public void onErr(String error) { out.add(error); }
        });
        return out.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void errorsCarryTheServersMessage() throws Exception {
        Harness.api();
        assertEquals("HTTP 404: not found", answer(cb -> ApiClient.botDetail("demo-token", "b9", cb)));
        assertEquals("HTTP 401: invalid token (token invalid — please log in again)", answer(cb -> ApiClient.myBots("wrong", cb)));
    }
}
