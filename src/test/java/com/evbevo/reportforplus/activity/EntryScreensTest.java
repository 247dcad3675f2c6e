/*
 * Tests the entry flow. The splash, AcilisActivity, reads remote settings, stores them in
 * preferences, and routes by the INTRO_SHOWN and IS_PREMIUM flags. GirisActivity opens the sign-in
 * page, or goes straight to MainActivity when a session is stored. The sign-in page stores the
 * session and an account row once cookies are present. Each test starts with cleared singletons
 * and a server loaded with the sample data, which tearDown stops. Preferences written in one step
 * are read by the next screen built, so the order of steps inside a test matters.
 */
package com.evbevo.reportforplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.evbevo.reportforplus.AppTestSupport;
import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import billing.PurchaseHelper;
import billing.PurchaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;

import server.SocialNetworkServer;

/** Splash, intro, premium offer and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    /**
     * Remote settings as the splash reads them: every value is a string, the number and the
     * booleans included, and the test expects "2000" stored as an int and "false" as a boolean.
     */
    private static final String RESULTS = "{\"results\":{\"buttonText\":\"Try it\",\"altBtnText\":\"Cancel any time\","
            + "\"closeTimeMilis\":\"2000\",\"twoPackageEnabled\":\"false\",\"showPText\":\"true\",\"showTextAlt\":\"false\"}}";
    private SocialNetworkServer server;
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = AppTestSupport.startServer(AppTestSupport.sampleData());
        // Fetched after resetSingletons, so it is the instance bound to this test's application.
        prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new splash and advances the looper clock by two seconds, which the test expects is
     * enough for the splash to finish, then returns the Intent it started. Each call builds a
     * fresh splash, so it sees the flags stored so far.
     */
    private static Intent splashRoute() {
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashStoresRemoteSettingsAndRoutes() throws Exception {
        AppTestSupport.remoteSettings(RESULTS);
        // With INTRO_SHOWN not yet set, the route is the intro.
        assertEquals(IntroActivity.class.getName(), target(splashRoute()));
        assertEquals("Try it", prefs.getString(PrefKeys.BUTTON_TEXT));
        assertEquals(2000, prefs.getInt(PrefKeys.CLOSE_TIME_MILLIS));
        // The default of true passed here proves the stored value is false rather than missing.
        assertFalse(prefs.getBoolean(PrefKeys.TWO_PACKAGE_ENABLED, true));

        prefs.putBoolean(PrefKeys.INTRO_SHOWN, true);
        // The routing order as checked: the intro until it has been shown, then the premium offer
        // until IS_PREMIUM is set, then GirisActivity.
        assertEquals(PremiumActivity.class.getName(), target(splashRoute()));
        prefs.putBoolean(PrefKeys.IS_PREMIUM, true);
        assertEquals(GirisActivity.class.getName(), target(splashRoute()));
    }

    @Test
    public void splashReadErrorStoresDefaultsAndRoutes() throws Exception {
        // With no results file configured, the read fails and the splash is expected to store
        // defaults: a 3500 ms close time and two packages enabled.
        AppTestSupport.remoteSettings(null);
        prefs.putBoolean(PrefKeys.INTRO_SHOWN, true);
        assertEquals(PremiumActivity.class.getName(), target(splashRoute()));
        assertEquals(3500, prefs.getInt(PrefKeys.CLOSE_TIME_MILLIS));
        // The default passed here is false, so true can only come from the stored default.
        assertTrue(prefs.getBoolean(PrefKeys.TWO_PACKAGE_ENABLED, false));
    }

    @Test
    public void splashFallbackRoutesWhenNothingAnswered() throws Exception {
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        // openNextScreen is private, so it is invoked by reflection to run the fallback before any
        // read has answered.
        Method fallback = AcilisActivity.class.getDeclaredMethod("openNextScreen");
        fallback.setAccessible(true);
        fallback.invoke(splash);
        assertEquals(IntroActivity.class.getName(), target(shadowOf(splash).getNextStartedActivity()));
        // Moving on also hides the splash's progress view.
        assertEquals(View.GONE, splash.findViewById(R.id.proSplashProg).getVisibility());
        // The read that answers after the fallback moved on starts no second screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A splash left before its delayed tasks ran moves on nowhere.
        ActivityController<AcilisActivity> left = Robolectric.buildActivity(AcilisActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Five seconds is well past the two the splash normally needs, so any delayed task still
        // queued would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void introContinuingMarksItShown() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.introContinue).performClick();
        assertTrue(prefs.getBoolean(PrefKeys.INTRO_SHOWN, false));
        // Continuing leads to the premium offer, the screen routing picks once INTRO_SHOWN is set.
        assertEquals(PremiumActivity.class.getName(), target(shadowOf(intro).getNextStartedActivity()));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void premiumOfferShowsStoredTextsAndCloseAfterTheCloseTime() {
        // The offer reads these at creation: SHOW_P_TEXT picks the main text over the alternative,
        // TWO_PACKAGE_ENABLED shows the second package, and CLOSE_TIME_MILLIS delays the close
        // button.
        prefs.putBoolean(PrefKeys.SHOW_P_TEXT, true);
        prefs.putString(PrefKeys.BUTTON_TEXT, "Try it");
        prefs.putBoolean(PrefKeys.TWO_PACKAGE_ENABLED, true);
        prefs.putInt(PrefKeys.CLOSE_TIME_MILLIS, 3000);
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals("Try it", ((TextView) premium.findViewById(R.id.premiumText)).getText().toString());
        assertEquals(View.GONE, premium.findViewById(R.id.premiumAltText).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premiumSecond).getVisibility());
        View close = premium.findViewById(R.id.premiumClose);
        // At 2900 ms, just under the 3000 ms close time, the button is still hidden; 200 ms more,
        // 3100 ms in total, shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, close.getVisibility());
        // An offer not opened from the report goes on to GirisActivity when closed.
        close.performClick();
        assertEquals(GirisActivity.class.getName(), target(shadowOf(premium).getNextStartedActivity()));
    }

    @Test
    public void premiumOfferWithOnePackageClosesBackToTheReport() {
        prefs.putBoolean(PrefKeys.TWO_PACKAGE_ENABLED, false);
        // EXTRA_FROM_MAIN marks an offer opened from the report; closing such an offer starts
        // nothing and only finishes it.
        Intent fromMain = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)
                .putExtra(PremiumActivity.EXTRA_FROM_MAIN, true);
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, fromMain).setup().get();
        assertEquals(View.GONE, premium.findViewById(R.id.premiumSecond).getVisibility());
        premium.findViewById(R.id.premiumClose).performClick();
        assertNull(shadowOf(premium).getNextStartedActivity());
        assertTrue(premium.isFinishing());
    }

    @Test
    public void buyingGoesToBillingWhichAnswersUnpaidAndTheLicenceServerRefuses() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // billingManager is private; MainActivityTest.field reads it so the test can see the
        // requested product and deliver a purchase itself.
        PurchaseHelper billing = (PurchaseHelper) MainActivityTest.field(premium, "billingManager");
        premium.findViewById(R.id.premiumFirst).performClick();
        // Clicking the first package only requests FIRST_PRODUCT_ID; premium is not granted at
        // this point.
        assertEquals(PrefKeys.FIRST_PRODUCT_ID, billing.getRequestedProductId());
        assertFalse(prefs.getBoolean(PrefKeys.IS_PREMIUM, false));

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(premium);
        billing.deliverPurchase(new PurchaseInfo(PrefKeys.FIRST_PRODUCT_ID, "token", "order"));
        // The answer to the delivered purchase arrives asynchronously, so the wait is for
        // IS_PREMIUM to exist in the default preferences at all; the default of true in the next
        // check then proves that false was written.
        AppTestSupport.waitFor(() -> stored.contains(PrefKeys.IS_PREMIUM));
        assertFalse(prefs.getBoolean(PrefKeys.IS_PREMIUM, true));
    }

    @Test
    public void signInWithAStoredSessionGoesStraightToTheReport() throws Exception {
        GirisActivity login = Robolectric.buildActivity(GirisActivity.class).setup().get();
        login.findViewById(R.id.girisLogin).performClick();
        // Without a stored sessionId, the login button opens the sign-in WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), target(shadowOf(login).getNextStartedActivity()));

        prefs.putString(PrefKeys.sessionId, "stored");
        GirisActivity again = Robolectric.buildActivity(GirisActivity.class).setup().get();
        // With a sessionId stored, a new GirisActivity moves on to MainActivity during setup,
        // without any click.
        assertEquals(MainActivity.class.getName(), target(shadowOf(again).getNextStartedActivity()));
    }

    @Test
    public void finishedSignInStoresTheSessionAndTheAccountRow() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        String url = server.baseUrl() + "/accounts/login/";
        // The page loads the server's login path on creation; the base URL comes from the
        // instagram.base_url property that startServer set.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // A finished page without sign-in cookies leaves the page open.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(page.isFinishing());

        // Cookies from a real sign-in against the server are copied into CookieManager for the
        // page URL, one name=value pair per call, because signIn joins them with "; ".
        for (String cookie : AppTestSupport.signIn(server).split("; ")) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        // With the cookies present, the finish handler is expected to store the user id, sessionId
        // and csrToken, insert the accounts row, and move on to MainActivity.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals("1001", prefs.getString(PrefKeys.USER_ID));
        assertFalse(prefs.getString(PrefKeys.sessionId).isEmpty());
        assertFalse(prefs.getString(PrefKeys.csrToken).isEmpty());
        Cursor account = ReportForApp.database.rawQuery("SELECT * FROM accounts WHERE user_id=?", new String[]{"1001"});
        assertEquals(1, account.getCount());
        account.close();
        assertEquals(MainActivity.class.getName(), target(shadowOf(page).getNextStartedActivity()));
        assertTrue(page.isFinishing());
    }
}
