package com.evbevo.reportforplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.instagram.InstagramClient;
import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.SocialNetworkServer;

/**
 * Test support: the stand-in server with the sample data, the settings that point the app at it,
 * and waiting on the main looper for answers.
 */
public final class AppTestSupport {
    /**
     * Static helpers only.
     */
    private AppTestSupport() {
    }

    /** Clears the singletons that a new Robolectric application must not inherit. */
    public static void resetSingletons() throws Exception {
        // Static fields outlive one test's application; the field must be named "instance" or
        // getDeclaredField throws.
        for (Class<?> type : new Class<?>[]{PrefsHelper.class, InstagramClient.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static JSONObject sampleData() throws Exception {
        // A relative path, so tests must run with the project root as working directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in server on loopback and points the client at it. */
    public static SocialNetworkServer startServer(JSONObject data) throws Exception {
        SocialNetworkServer server = new SocialNetworkServer(data);
        // A process-wide property; it stays set for later tests until overwritten.
        System.setProperty("instagram.base_url", server.baseUrl());
        return server;
    }

    /** Points the Realtime Database stand-in at a file, or at none. */
    public static void remoteSettings(String json) throws Exception {
        // Null clears the property, which gives the splash's read-error path and its stored
        // defaults.
        if (json == null) {
            System.clearProperty("firebase.database.file");
            return;
        }
        // One temp file per call, removed when the JVM exits.
        File file = File.createTempFile("results", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", file.getPath());
    }

    /** Signs in on the server's page and returns the cookies it set, as a Cookie header. */
    public static String signIn(SocialNetworkServer server) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/accounts/login/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("username=demo&password=demo-pass".getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the status sends the request and reads the headers; the status itself is not
        // checked.
        connection.getResponseCode();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names match ignoring case; the status line's entry has a null key, which
            // equalsIgnoreCase rejects.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String setCookie : header.getValue()) {
                    // Keeps only name=value before the first ';' and joins with "; ": "sid=1;
                    // Path=/" gives "sid=1".
                    cookies.append(cookies.length() == 0 ? "" : "; ").append(setCookie.split(";", 2)[0]);
                }
            }
        }
        return cookies.toString();
    }

    /** Stores a signed-in session in the app's settings, as the sign-in page does. */
    public static void storeSession(android.content.Context context, SocialNetworkServer server) throws Exception {
        String cookies = signIn(server);
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        prefs.putString(PrefKeys.allToken, cookies);
        // "1001" is the sample data's account, the id the tests query.
        prefs.putString(PrefKeys.userId, "1001");
        // Needs ReportForApp.database already open, which the application's start provides.
        ReportForApp.database.execSQL("INSERT INTO accounts (user_id) VALUES (?)", new Object[]{"1001"});
    }

    /** A fresh app state, the stand-in server with the sample data, and a stored session. */
    public static SocialNetworkServer signedIn() throws Exception {
        // Reset first, so getInstance in storeSession builds on this test's application.
        resetSingletons();
        SocialNetworkServer server = startServer(sampleData());
        storeSession(org.robolectric.RuntimeEnvironment.getApplication(), server);
        return server;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock bound, separate from the looper's clock.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock 100 ms, so posted delays elapse quickly; the short
            // sleep lets background threads deliver answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
