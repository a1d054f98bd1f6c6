package com.rennovan.qqhk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server for a test and points the app's address setting at it. */
public final class TestServer extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(0);
        System.setProperty("qqhk.api.base", server.base());
    }

    @Override
    protected void after() {
        System.clearProperty("qqhk.api.base");
        server.stop();
    }

    /** Logs the phone in on the server and stores its token where the app's screens read it. */
    public String loginAs(String phone) {
        String token = server.login(phone, "secret1");
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        return token;
    }

    /** Posts a JSON body to the server as the token's account (e.g. a second user) and returns the answer. */
    public String post(String token, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits until no other thread runs the app's code, then runs what they posted to the main looper. */
    public static void settle() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.rennovan.qqhk."))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests finish and runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached in 5 s");
    }
}
