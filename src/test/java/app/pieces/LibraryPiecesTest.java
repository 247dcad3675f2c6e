/*
 * Exercises small library-level classes under Robolectric: the interpolation helpers, a
 * text-drawing helper and its font callback, the heart beat value type and its component
 * registration, and the analytics manager singleton. The text test reaches a private field by
 * reflection and counts redraws through a delegate. The analytics test records what a fake
 * Subscriber is asked to subscribe to.
 */
package app.pieces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Bundle;

import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsManager;
import app.animation.InterpolatorUtils;
import app.heartbeat.HeartBeatFactory;
import app.heartbeat.HeartBeatResult;
import app.heartbeat.HeartBeatTypeToken;

import com.google.android.material.internal.t_2;
import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** The library pieces the app ships. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void interpolatorUtilsLerpAndInterpolators() {
        // lerp computes start + (end - start) * fraction with no clamping: 10 + 10 * 0.25 = 12.5,
        // and a fraction of 1.5 overshoots to 25.
        assertEquals(12.5f, InterpolatorUtils.lerp(10, 20, 0.25f), 0f);
        assertEquals(25f, InterpolatorUtils.lerp(10, 20, 1.5f), 0f);
        // Three cases. Equal bounds 5 and 5 give the start value 10. With range 0 to 4, a value of
        // 9 past the end gives 20, and 2 gives the midpoint 15.
        assertEquals(10f, InterpolatorUtils.lerpClamped(10, 20, 5, 5, 5), 0f);
        assertEquals(20f, InterpolatorUtils.lerpClamped(10, 20, 0, 4, 9), 0f);
        assertEquals(15f, InterpolatorUtils.lerpClamped(10, 20, 0, 4, 2), 0f);
        // lerpInt(0, 10, 0.25) must give 3 from 2.5, so the integer form rounds up here instead of
        // truncating to 2.
        assertEquals(3, InterpolatorUtils.lerpInt(0, 10, 0.25f));
        assertEquals(1f, InterpolatorUtils.easeInInterpolator.getInterpolation(1f), 0.01f);
        // Ease-in lags below the linear midpoint and ease-out runs ahead of it.
        assertTrue(InterpolatorUtils.easeInInterpolator.getInterpolation(0.5f) < 0.5f);
        assertTrue(InterpolatorUtils.easeOutInterpolator.getInterpolation(0.5f) > 0.5f);
        assertEquals(0f, InterpolatorUtils.easeInOutInterpolator.getInterpolation(0f), 0.01f);
        assertEquals(1f, InterpolatorUtils.easeInOutInterpolator.getInterpolation(1f), 0.01f);
    }

    /**
     * Counts onTextSizeChange calls, the only delegate hook the test checks.
     */
    private static class Owner implements t_2.TextDrawableDelegate {
        int redraws;

        @Override
        public int[] getState() {
            return new int[0];
        }

        @Override
        public boolean onStateChange(int[] state) {
            return false;
        }

        @Override
        public void onTextSizeChange() {
            redraws++;
        }
    }

    @Test
    public void textWidthIsCachedUntilDirtyAndFontChangesRedrawTheOwner() throws Exception {
        Owner owner = new Owner();
        t_2 helper = new t_2(owner);
        float width = helper.getTextWidth("wide text");
        // The second call, with shorter text, must return the first width, which the test treats
        // as the cached value. After setTextWidthDirty(true), "x" must yield a different width.
        assertEquals(width, helper.getTextWidth("x"), 0f);
        helper.setTextWidthDirty(true);
        assertNotEquals(width, helper.getTextWidth("x"), 0f);

        Field callbackField = t_2.class.getDeclaredField("fontCallback");
        callbackField.setAccessible(true);
        TextAppearanceFontCallback callback = (TextAppearanceFontCallback) callbackField.get(helper);
        // A font delivered synchronously must not redraw the owner. An asynchronous delivery and a
        // failure each must, giving two redraws.
        callback.onFontRetrieved(Typeface.DEFAULT, true);
        assertEquals(0, owner.redraws);
        callback.onFontRetrieved(Typeface.DEFAULT, false);
        callback.onFontRetrievalFailed(1);
        assertEquals(2, owner.redraws);

        TextAppearance appearance = new TextAppearance(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.TextAppearance_AppCompat_Large);
        // Setting an appearance must count as a third redraw and must copy the appearance's text
        // size into the paint.
        helper.setTextAppearance(appearance, RuntimeEnvironment.getApplication());
        assertSame(appearance, helper.getTextAppearance());
        assertEquals(3, owner.redraws);
        assertEquals(appearance.textSize, helper.getTextPaint().getTextSize(), 0f);
    }

    @Test
    public void heartBeatResultValueSemanticsAndComponent() {
        // Two results built from the same user agent and list must be equal and have equal hash
        // codes. toString names both fields in order.
        HeartBeatResult result = HeartBeatResult.create("agent/1", Arrays.asList("2026-12-01"));
        assertEquals(result, HeartBeatResult.create("agent/1", Arrays.asList("2026-12-01")));
        assertEquals(result.hashCode(), HeartBeatResult.create("agent/1", Arrays.asList("2026-12-01")).hashCode());
        assertNotEquals(result, HeartBeatResult.create("agent/2", Arrays.asList("2026-12-01")));
        assertEquals("HeartBeatResult{userAgent=agent/1, usedDates=[2026-12-01]}", result.toString());
        // A null user agent must be rejected with NullPointerException at creation.
        assertThrows(NullPointerException.class, () -> HeartBeatResult.create(null, Arrays.asList()));
        Component<?> component = HeartBeatFactory.create();
        // The created component must list HeartBeatTypeToken among its provided interfaces.
        assertTrue(component.getProvidedInterfaces().contains(HeartBeatTypeToken.class));
    }

    @Test
    public void analyticsManagerIsOneInstanceThatSubscribesForTheDefaultApp() {
        // FirebaseApp.getInstance throws when no default app exists, so the test application must
        // have started one before this point.
        FirebaseApp app = FirebaseApp.getInstance();
        List<Class<?>> subscribed = new ArrayList<>();
        // A fake that records each subscribed event type, whichever overload is used, and ignores
        // unsubscribing.
        Subscriber subscriber = new Subscriber() {
            @Override
            public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
                subscribed.add(type);
            }

            @Override
            public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
                subscribed.add(type);
            }

            @Override
            public <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
            }
        };
        AnalyticsLogger logger = AnalyticsManager.getInstance(app, RuntimeEnvironment.getApplication(), subscriber);
        // A second call must return the same logger and must not subscribe again, so after both
        // calls the list holds exactly one entry.
        assertSame(logger, AnalyticsManager.getInstance(app, RuntimeEnvironment.getApplication(), subscriber));
        assertEquals(Arrays.asList(DataCollectionDefaultChange.class), subscribed);

        Bundle params = new Bundle();
        logger.logEvent("clx", "_ae", params);
        // Logging origin clx with event _ae must write the long 1 under _r into the caller's own
        // bundle.
        assertEquals(1L, params.getLong("_r"));
    }
}
