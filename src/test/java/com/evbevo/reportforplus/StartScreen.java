/*
 * Runs the app end to end with no assertions. Two system properties direct its network client to a
 * freshly started local server and its remote settings to a results file. Each screen is built
 * from the Intent that led to it, so the second screen gets whatever extras the splash put in. The
 * server is stopped in a finally block, so it closes even when a step throws.
 */
package com.evbevo.reportforplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.SocialNetworkServer;

/**
 * The start command (see README): the app from its manifest under Robolectric, its launcher
 * activity, the main looper run past the splash, and the screen it reached printed. Its name keeps
 * it out of the test run; only -Dtest=StartScreen runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        SocialNetworkServer server = SocialNetworkServer.start("stubs/sample-data.json");
        System.setProperty("instagram.base_url", server.baseUrl());
        System.setProperty("firebase.database.file", "stubs/sample-results.json");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher class is resolved by name from the launch Intent, so the run follows
            // whatever the manifest declares instead of naming a class.
            Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Null if the splash started nothing within those five seconds of looper clock, and
            // then the next statement throws a NullPointerException.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Idling without advancing the clock runs only tasks already due, such as work posted
            // while the second screen was set up.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen after the splash: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, printing each non-empty TextView indented by two spaces; a
     * view that is INVISIBLE or GONE returns early, so its whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
