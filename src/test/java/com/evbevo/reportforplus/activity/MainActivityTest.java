/*
 * Tests the report screen MainActivity and the shared InstagramClient against the local server,
 * signed in as user 1001 with the sample data. Most tests open the report and wait until the story
 * tray, the follower count and the refresh have all answered. They then drive clicks, dialogs and
 * preference flags. Error cases put an "errors" object, keyed by the endpoint that should fail,
 * into the server's live data before the screen is built. The static field helper is also called
 * from EntryScreensTest.
 */
package com.evbevo.reportforplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevo.reportforplus.AppTestSupport;
import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;

import app.instagram.InstagramClient;
import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import billing.PurchaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import server.SocialNetworkServer;

/** The report screen: profile, story tray, full refresh, remote settings, drawer, dialogs, back; the client's session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SocialNetworkServer server;
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.signedIn();
        prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the report and waits until the profile, the tray and the refresh have answered. */
    static MainActivity openReport() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tray = main.findViewById(R.id.recyclerView);
        TextView followers = main.findViewById(R.id.proFollowersCount);
        PrefsHelper prefs = PrefsHelper.getInstance(main);
        // The refresh is done when IS_UPDATING is false; the default of true keeps the wait going
        // while the flag is still unset.
        AppTestSupport.waitFor(() -> tray.getAdapter().getItemCount() > 0 && followers.length() > 0
                && !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
        return main;
    }

    /**
     * Counts the rows a query returns and closes the cursor; args fill the ? placeholders in
     * order.
     */
    static int count(String sql, String... args) {
        Cursor cursor = ReportForApp.database.rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Reads a private field declared on the owner's own class; getDeclaredField doesn't search
     * superclasses, so an inherited field throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Reads the text of the dialog's standard message view, android.R.id.message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void profileAndFullRefreshFillTheTablesAndTheAccountRow() throws Exception {
        // The close time and two-package flag are given as strings, as remote results carry them;
        // the report screen refreshes these settings too, which is checked at the end.
        AppTestSupport.remoteSettings("{\"results\":{\"closeTimeMilis\":\"1500\",\"twoPackageEnabled\":\"false\"}}");
        MainActivity main = openReport();
        assertEquals("Demo Account", ((TextView) main.findViewById(R.id.proFullname)).getText().toString());
        assertEquals("@demo", ((TextView) main.findViewById(R.id.proUsername)).getText().toString());
        assertEquals("3", ((TextView) main.findViewById(R.id.proFollowersCount)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.proFollowingsCount)).getText().toString());
        assertEquals("12", ((TextView) main.findViewById(R.id.proMediaCounts)).getText().toString());
        assertEquals("demo", prefs.getString(PrefKeys.USERNAME));
        // The test expects three followers and two followings for user 1001, and expects the first
        // load to copy the followers into first_followers.
        assertEquals(3, count("SELECT * FROM followers WHERE owner_id='1001'"));
        assertEquals(2, count("SELECT * FROM followings WHERE owner_id='1001'"));
        assertEquals(3, count("SELECT * FROM first_followers WHERE owner_id='1001'"));
        // The account row stored by signedIn gains the username and a last_reload time from the
        // refresh.
        assertEquals(1, count("SELECT * FROM accounts WHERE user_id='1001' AND username='demo' AND last_reload IS NOT NULL"));
        assertFalse(prefs.getBoolean(PrefKeys.IS_FIRST_LOAD, true));
        assertEquals(View.GONE, main.findViewById(R.id.proTextProgress).getVisibility());
        // The remote settings refresh stores the close time, and the analysis request is logged.
        assertEquals(1500, prefs.getInt(PrefKeys.CLOSE_TIME_MILLIS));
        // The analysis request answers asynchronously, so the test waits for any log tag starting
        // with kilitAnaliz, then checks that the response entry mentions the username.
        AppTestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("kilitAnaliz")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals("kilitAnalizRes: ") && log.msg.contains("demo")));
    }

    @Test
    public void refreshErrorsShowTheirDialogs() throws Exception {
        // Each pair holds the error text the server returns for followers and the name of the
        // string resource the dialog should show. checkpoint_required shares the
        // challenge_required message, and null means the raw text is shown as it is.
        String[][] cases = {{"challenge_required", "challenge_required"}, {"checkpoint_required", "challenge_required"},
                {"rate limited", "rate_limited"}, {"Something else", null}};
        for (String[] errorCase : cases) {
            server.data().put("errors", new JSONObject().put("followers", errorCase[0]));
            // A new MainActivity is built for each case, so the latest dialog belongs to the
            // screen just built.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestSupport.waitFor(() -> !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
            // The resource is looked up by name at run time, which lets the table hold names
            // instead of ids.
            String expected = errorCase[1] == null ? errorCase[0]
                    : main.getString(main.getResources().getIdentifier(errorCase[1], "string", main.getPackageName()));
            assertEquals(expected, message(ShadowDialog.getLatestDialog()));
            assertEquals(View.GONE, main.findViewById(R.id.proTextProgress).getVisibility());
        }
        // A challenge sends the user to sign in again, without the session or the account row.
        server.data().put("errors", new JSONObject().put("followers", "challenge_required"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before checking which activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Both the account row and the stored cookies are expected to be gone after the challenge.
        assertEquals(0, count("SELECT * FROM accounts WHERE user_id='1001'"));
        assertTrue(prefs.getString(PrefKeys.allToken).isEmpty());
    }

    @Test
    public void eachRequestKeepsTheSessionItWasMadeWith() throws Exception {
        InstagramClient client = InstagramClient.getInstance(RuntimeEnvironment.getApplication());
        JSONObject[] answers = new JSONObject[2];
        // The first request is made before clearSession and the second after it. The first still
        // answers with the user while the second gets login_required, so each request uses the
        // session that was current when it was made.
        client.getUserInfo("1001", answerInto(answers, 0));
        client.clearSession();
        client.getStoryTray(answerInto(answers, 1));
        AppTestSupport.waitFor(() -> answers[0] != null && answers[1] != null);
        assertEquals("demo", answers[0].getJSONObject("user").getString("username"));
        assertEquals("login_required", answers[1].getString("message"));
    }

    /**
     * Stores either outcome in the slot, so the wait sees a success body and an error body alike;
     * if onError receives a null errorResponse the slot stays null and the wait runs until its
     * timeout.
     */
    private static InstagramClient.ResponseListener answerInto(JSONObject[] answers, int index) {
        return new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                answers[index] = response;
            }

            @Override
            public void onError(int statusCode, Throwable error, JSONObject errorResponse) {
                answers[index] = errorResponse;
            }
        };
    }

    @Test
    public void refreshErrorWithoutTextShowsTheUpdateError() throws Exception {
        // A follower the server can't describe makes it answer with no JSON body.
        server.data().getJSONObject("followers").put("1001", new JSONArray("[\"9999\"]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
        // With no error text to show, the dialog falls back to the update_err resource.
        assertEquals(main.getString(R.string.update_err), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void failedProfileSignsTheUserOut() throws Exception {
        // Failing user_info is expected to sign the user out: a signin_again toast, a return to
        // GirisActivity, the owner's followers deleted, and USER_ID cleared.
        server.data().put("errors", new JSONObject().put("user_info", "login_required"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor(main::isFinishing);
        assertEquals(main.getString(R.string.signin_again), ShadowToast.getTextOfLatestToast());
        assertEquals(GirisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM followers WHERE owner_id='1001'"));
        assertTrue(prefs.getString(PrefKeys.USER_ID).isEmpty());
    }

    /**
     * RecyclerView creates item views only during layout, so the tray is measured and laid out at
     * 1000×200 before the first holder's story image is looked up.
     */
    private static View storyAvatar(MainActivity main) {
        RecyclerView tray = main.findViewById(R.id.recyclerView);
        tray.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tray.layout(0, 0, 1000, 200);
        return tray.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.story_image);
    }

    @Test
    public void storyTrayGatesStoriesForUnpaidUsers() throws Exception {
        MainActivity main = openReport();
        View avatar = storyAvatar(main);
        // While IS_UPDATING is set, a tap only shows its_updating.
        prefs.putBoolean(PrefKeys.IS_UPDATING, true);
        avatar.performClick();
        assertEquals(main.getString(R.string.its_updating), ShadowToast.getTextOfLatestToast());
        prefs.putBoolean(PrefKeys.IS_UPDATING, false);

        // The gate order as checked: first a rate-us dialog whose button sets IS_RATED; then one
        // free story, which sets FREE_STORY_USED; then a purchase toast and the try dialog; with
        // IS_PREMIUM set, every tap opens the story.
        avatar.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnRateUs));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateUs).performClick();
        assertTrue(prefs.getBoolean(PrefKeys.IS_RATED, false));
        // Takes the Intent the rate button started off the queue, so the next
        // getNextStartedActivity returns the story.
        shadowOf(main).getNextStartedActivity();

        avatar.performClick();
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(HikayeActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("2002", story.getStringExtra("contentId"));
        assertTrue(prefs.getBoolean(PrefKeys.FREE_STORY_USED, false));

        avatar.performClick();
        assertEquals(main.getString(R.string.purchase_for_secret_storie), ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnTryIt));

        prefs.putBoolean(PrefKeys.IS_PREMIUM, true);
        avatar.performClick();
        assertEquals(HikayeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tryDialogStartsTheTrialOrOpensTheOffer() throws Exception {
        MainActivity main = openReport();
        // The key picks the dialog's texts: "blockers" gives menu_blockedby and try_free_blockers,
        // and "stories" gives try_free_dialog.
        main.showTryDialog("blockers");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.menu_blockedby), ((TextView) dialog.findViewById(R.id.tryTitle)).getText().toString());
        assertEquals(main.getString(R.string.try_free_blockers), ((TextView) dialog.findViewById(R.id.tryDesc)).getText().toString());
        // Try it requests TRIAL_PRODUCT_ID without granting premium; the close button instead
        // opens the offer with EXTRA_FROM_MAIN set.
        dialog.findViewById(R.id.btnTryIt).performClick();
        assertEquals(PrefKeys.TRIAL_PRODUCT_ID, ((PurchaseHelper) field(main, "billingManager")).getRequestedProductId());
        assertFalse(prefs.getBoolean(PrefKeys.IS_PREMIUM, false));

        main.showTryDialog("stories");
        assertEquals(main.getString(R.string.try_free_dialog), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tryDesc)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tryClose).performClick();
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getBooleanExtra(PremiumActivity.EXTRA_FROM_MAIN, false));
    }

    @Test
    public void drawerItemsAreGuardedWhileUpdatingAndOpenTheirPages() throws Exception {
        MainActivity main = openReport();
        // Every listed control, the menu button included, only toasts its_updating while the flag
        // is set.
        prefs.putBoolean(PrefKeys.IS_UPDATING, true);
        for (int id : new int[]{R.id.proMenu, R.id.drawerSubscription, R.id.drawerRestore, R.id.drawerLogout, R.id.drawerContact, R.id.stalkers}) {
            main.findViewById(id).performClick();
            assertEquals(main.getString(R.string.its_updating), ShadowToast.getTextOfLatestToast());
        }
        prefs.putBoolean(PrefKeys.IS_UPDATING, false);
        main.findViewById(R.id.drawerRestore).performClick();
        // With nothing to restore, the restore item shows is_not_restored.
        assertEquals(main.getString(R.string.is_not_restored), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.drawerSubscription).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.drawerRate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.drawerContact).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.drawerPrivacyPolicy).performClick();
        assertEquals(main.getString(R.string.privacy_policy), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.drawerTermsOfUsage).performClick();
        assertEquals(main.getString(R.string.terms_of_usage), shadowOf(main).getNextStartedActivity().getDataString());
        // Once premium, the subscription item shows premium_activited instead of opening the
        // offer.
        prefs.putBoolean(PrefKeys.IS_PREMIUM, true);
        main.findViewById(R.id.drawerSubscription).performClick();
        assertEquals(main.getString(R.string.premium_activited), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutAfterConfirmDeletesTheOwnerData() throws Exception {
        MainActivity main = openReport();
        main.findViewById(R.id.drawerLogout).performClick();
        // Log out asks first; only the positive button deletes the owner's followers, the accounts
        // row and the stored cookies, and then returns to GirisActivity.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.logout_info), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(main::isFinishing);
        assertEquals(GirisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM followers WHERE owner_id='1001'"));
        assertEquals(0, count("SELECT * FROM accounts WHERE user_id='1001'"));
        assertTrue(prefs.getString(PrefKeys.allToken).isEmpty());
    }

    /** Runs the drawer's slide, which a drawn frame would run. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms cover one second of looper clock, and each step calls
        // computeScroll to move the drawer's scroller on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void backClosesTheDrawerThenTheListThenLeaves() throws Exception {
        MainActivity main = openReport();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        main.findViewById(R.id.proMenu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Opening a list shows frame_main over the report. The first back then hides it and shows
        // nestedScrollView again, and only the next back finishes the activity.
        main.findViewById(R.id.mutualFollowers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_main).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nestedScrollView).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
