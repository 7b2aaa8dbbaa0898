/*
 * Connects the tests to the local backend and to Robolectric's clock. device starts the backend
 * and sets the ANDROID_ID from which the app builds its DID. post sends JSON to backend paths to
 * seed or read state. idleUntil alternates running the main looper with real sleeps, so that work
 * on other threads can finish and post back.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in backend, the device id, and waiting for the app's background
 * work while the main looper runs.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the backend and gives this device the id "name"; the app's DID becomes
     * name@jokesphone, which is returned.
     */
    public static String device(String name) {
        Backend.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, name);
        return name + "@jokesphone";
    }

    /**
     * Posts JSON to one of the backend's own paths and returns its reply (null for a non-200 reply).
     */
    public static JSONObject post(String path, String json) throws Exception {
        // Backend.start() supplies the base URL that the path is appended to.
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.start() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Every status other than 200 gives null alike, so callers cannot tell a missing record
        // from a server error.
        if (connection.getResponseCode() != 200) return null;
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the main looper, with the clock moving as real time does, until the condition holds or
     * the seconds pass; returns whether it held.
     */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each round advances the looper's clock by 100 ms and then sleeps 100 ms of real time, so
        // 20 seconds means at most 200 rounds.
        for (int waited = 0; waited < seconds * 10; waited++) {
            // Runs the tasks due within the next 100 ms on the paused main looper, including
            // callbacks that background threads have posted to it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            // The real sleep gives network and executor threads time to run, because they do not
            // follow the looper's fake clock.
            Thread.sleep(100);
        }
        // One last check after the final sleep; it does not run the looper again.
        return condition.getAsBoolean();
    }
}
