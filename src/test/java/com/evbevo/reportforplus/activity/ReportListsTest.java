/*
 * Each test signs in to a loopback SocialNetworkServer, changes the JSON it serves for owner 1001,
 * runs full refreshes of MainActivity and waits until the IS_UPDATING preference clears. A list is
 * then opened by tapping its button on the main screen. Its usernames are read by building every
 * adapter row, while the SQLite tables are checked with counts or raw queries. The server data and
 * the preferences are the shared state, and tests flip HAS_RATED and IS_PREMIUM to get past the
 * rating dialog or the masking. setUp must run before anything touches the server, and tearDown
 * stops it.
 */
package com.evbevo.reportforplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevo.reportforplus.AppTestSupport;
import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.SocialNetworkServer;

/** The lists built from the tables, their masks, follow and unfollow, and the avatar tap. */
@RunWith(RobolectricTestRunner.class)
public class ReportListsTest {
    /**
     * Set in setUp for each test; tests edit its data() to change what the next refresh sees.
     */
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

    /** A first refresh, then alice (who blocks the owner) leaves and erin follows. */
    private MainActivity reportAfterChanges() throws Exception {
        return reportAfterChanges("[\"2002\",\"2003\",\"2005\"]");
    }

    /** A first refresh, then a second one that finds the given follower ids. */
    private MainActivity reportAfterChanges(String followers) throws Exception {
        // openReport runs the first refresh, and only after it is the follower list changed, so
        // the second refresh sees the difference.
        MainActivity main = MainActivityTest.openReport();
        server.data().getJSONObject("followers").put("1001", new JSONArray(followers));
        main.startFullRefresh();
        // The default of true keeps the wait going while the flag is unset, so it can't pass
        // before the refresh has written it; the tables are read only after this wait.
        AppTestSupport.waitFor(() -> !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
        return main;
    }

    private static View open(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Runs the pending fragment transaction on the main looper; without it findFragmentById
        // may still find the previous fragment or none.
        shadowOf(Looper.getMainLooper()).idle();
        // The root view of whichever fragment now fills frame_main.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main).getView();
    }

    private static List<String> usernames(View list) {
        ListView listView = list.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        // Goes by the adapter count, not the visible children, because the ListView is never laid
        // out here and rows must be built through getView.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position.
            View row = listView.getAdapter().getView(i, null, listView);
            names.add(((TextView) row.findViewById(R.id.itemUsername)).getText().toString());
        }
        return names;
    }

    @Test
    public void followerListsComeFromTheTables() throws Exception {
        MainActivity main = reportAfterChanges();
        // The first refresh's follower snapshot keeps its three rows after the second refresh.
        assertEquals(3, MainActivityTest.count("SELECT * FROM first_followers WHERE owner_id='1001'"));
        assertEquals(List.of("erin"), usernames(open(main, R.id.newFollowers)));
        assertEquals(List.of("dave"), usernames(open(main, R.id.unFollowers)));
        assertEquals(List.of("carol", "erin"), usernames(open(main, R.id.fanFollowers)));
        assertEquals(List.of("bob"), usernames(open(main, R.id.mutualFollowers)));

        // The first tap on lost followers shows a rating dialog instead of the list; its rate
        // button sets HAS_RATED, and the next tap opens the list.
        main.hideFragment();
        main.findViewById(R.id.lostFollowers).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnRateUs));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateUs).performClick();
        assertTrue(prefs.getBoolean(PrefKeys.HAS_RATED, false));
        // alice left in the second refresh, so she is the one lost follower.
        assertEquals(List.of("alice"), usernames(open(main, R.id.lostFollowers)));

        // erin leaves again and alice is back: neither stays a new or a lost follower.
        server.data().getJSONObject("followers").put("1001", new JSONArray("[\"2001\",\"2002\",\"2003\"]"));
        // A third refresh, awaited the same way, so lost_earned is read only after it has been
        // rewritten.
        main.startFullRefresh();
        AppTestSupport.waitFor(() -> !prefs.getBoolean(PrefKeys.IS_UPDATING, true));
        assertEquals(0, MainActivityTest.count("SELECT * FROM lost_earned WHERE owner_id='1001'"));
    }

    @Test
    public void emptyListsShowTheirNoDataViewWithABackButton() throws Exception {
        // No followers and no followings for the owner before the first refresh, so every list
        // below comes out empty.
        server.data().getJSONObject("followers").put("1001", new JSONArray());
        server.data().getJSONObject("following").put("1001", new JSONArray());
        MainActivity main = MainActivityTest.openReport();
        // Skips the rating dialog that would otherwise stand in front of the lost-followers list.
        prefs.putBoolean(PrefKeys.HAS_RATED, true);
        // Pairs of a main-screen button and the no-data text its list must show.
        int[][] lists = {{R.id.newFollowers, R.string.newfollowers_nodata}, {R.id.lostFollowers, R.string.lostfollowers_nodata},
                {R.id.unFollowers, R.string.unfollowers_nodata}, {R.id.fanFollowers, R.string.fans_nodata},
                {R.id.mutualFollowers, R.string.mutuals_nodata}};
        for (int[] list : lists) {
            View view = open(main, list[0]);
            assertEquals(View.VISIBLE, view.findViewById(R.id.nodataLayout).getVisibility());
            assertEquals(main.getString(list[1]), ((TextView) view.findViewById(R.id.nodata)).getText().toString());
            // goback has to hide frame_main, since the next pass of the loop opens another list
            // from the main screen.
            view.findViewById(R.id.goback).performClick();
            assertEquals(View.GONE, main.findViewById(R.id.frame_main).getVisibility());
        }
    }

    @Test
    public void visitorsAreMaskedForUnpaidUsersWithTheTryOffer() throws Exception {
        MainActivity main = reportAfterChanges();
        View list = open(main, R.id.stalkers);
        List<String> names = usernames(list);
        // Unpaid by default: at least four visitor rows, and every name is replaced by ten
        // asterisks.
        assertTrue(names.size() >= 4);
        assertTrue(names.stream().allMatch("**********"::equals));
        ListView listView = list.findViewById(R.id.listview);
        // Tapping a masked row opens the try offer, titled for visitors.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.itemLayout).performClick();
        assertEquals(main.getString(R.string.menu_visitors),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tryTitle)).getText().toString());

        // The premium flag takes effect when the list is built again, so reopening it shows real
        // names such as bob.
        prefs.putBoolean(PrefKeys.IS_PREMIUM, true);
        assertTrue(usernames(open(main, R.id.stalkers)).contains("bob"));
    }

    @Test
    public void blockersAreSeededOnceAndLostFollowersCheckedThroughTheClient() throws Exception {
        // alice and carol both block the owner and leave: each answer reloads the list.
        server.data().put("blocking", new JSONArray("[\"alice\",\"carol\"]"));
        // Only 2002 and 2005 follow now, so alice and carol both leave, and each one is checked
        // through the client.
        MainActivity main = reportAfterChanges("[\"2002\",\"2005\"]");
        View list = open(main, R.id.blockers);
        // Opening the blockers list seeds it: RANDS_SEEDED is set and EDGE_COUNT holds the number
        // of seeded rows, between 2 and 12.
        assertTrue(prefs.getBoolean(PrefKeys.RANDS_SEEDED, false));
        int seeded = prefs.getInt(PrefKeys.EDGE_COUNT);
        assertTrue(seeded >= 2 && seeded <= 12);
        ListView listView = list.findViewById(R.id.listview);
        // The two real blockers arrive from the client's answers after the list opens, so the wait
        // is for the seeded count plus two, e.g. 5 seeded gives 7 rows.
        AppTestSupport.waitFor(() -> listView.getAdapter().getCount() >= seeded + 2);
        assertEquals(2, MainActivityTest.count("SELECT * FROM blockers WHERE owner_id='1001' AND user_id IN ('2001','2003')"));
        // Exactly two are added, so neither answer is counted twice.
        assertEquals(seeded + 2, listView.getAdapter().getCount());
        // Seeded rows and real rows are masked alike.
        assertTrue(usernames(list).stream().allMatch("**********"::equals));
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.itemLayout).performClick();
        assertEquals(main.getString(R.string.menu_blockedby),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tryTitle)).getText().toString());
    }

    @Test
    public void followAndUnfollowGoThroughTheClientAndUpdateTheFollowings() throws Exception {
        MainActivity main = reportAfterChanges();
        ListView listView = open(main, R.id.fanFollowers).findViewById(R.id.listview);
        View row = listView.getAdapter().getView(0, null, listView);
        // Row 0 of the fans is carol (2003), whom the owner doesn't follow yet, so the follow
        // button shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.itemBtnFlw).getVisibility());
        row.findViewById(R.id.itemBtnFlw).performClick();
        // The unfollow button replaces the follow button only after the client's answer has come
        // back.
        AppTestSupport.waitFor(() -> row.findViewById(R.id.itemBtnUnf).getVisibility() == View.VISIBLE);
        // Index 2: the server appends the new follow after the owner's two existing followings, as
        // the length of two after the unfollow confirms.
        assertEquals("2003", server.data().getJSONObject("following").getJSONArray("1001").getString(2));
        // The local followings table gains carol as well.
        Cursor followed = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id='1001' AND userid='2003'", null);
        assertEquals(1, followed.getCount());
        followed.close();

        row.findViewById(R.id.itemBtnUnf).performClick();
        // The fans list dropping to one row shows that the unfollow answer was handled, so both
        // sides can be checked.
        AppTestSupport.waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals(2, server.data().getJSONObject("following").getJSONArray("1001").length());
        Cursor unfollowed = ReportForApp.database.rawQuery("SELECT * FROM followings WHERE owner_id='1001' AND userid='2003'", null);
        assertEquals(0, unfollowed.getCount());
        unfollowed.close();
    }

    @Test
    public void answersReachTheRowsOfTheirOwnUsers() throws Exception {
        // No followers at all, so the unfollowers list holds bob at position 0 and dave at
        // position 1.
        MainActivity main = reportAfterChanges("[]");
        ListView listView = open(main, R.id.unFollowers).findViewById(R.id.listview);
        View bobRow = listView.getAdapter().getView(0, null, listView);
        View daveRow = listView.getAdapter().getView(1, null, listView);
        // Bob's unfollow takes his row out of the list, which shifts dave to position 0.
        bobRow.findViewById(R.id.itemBtnUnf).performClick();
        AppTestSupport.waitFor(() -> listView.getAdapter().getCount() == 1);
        // dave's row was bound at position 1, before bob left the list.
        daveRow.findViewById(R.id.itemBtnUnf).performClick();
        AppTestSupport.waitFor(() -> listView.getAdapter().getCount() == 0);

        // alice's row is recycled for bob while her follow is on its way.
        prefs.putBoolean(PrefKeys.HAS_RATED, true);
        ListView lost = open(main, R.id.lostFollowers).findViewById(R.id.listview);
        // Alice's row at position 0 starts her follow, and then the same view is rebound to
        // position 1, bob, while that follow is still running.
        View row = lost.getAdapter().getView(0, null, lost);
        row.findViewById(R.id.itemBtnFlw).performClick();
        lost.getAdapter().getView(1, row, lost);
        // Waits for alice's follow to reach followings before the row is checked.
        AppTestSupport.waitFor(() -> MainActivityTest.count("SELECT * FROM followings WHERE owner_id='1001' AND userid='2001'") == 1);
        // Her answer must not change the recycled row: it keeps bob's name and his unfollowed
        // state, with no progress bar.
        assertEquals("bob", ((TextView) row.findViewById(R.id.itemUsername)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.itemBtnFlw).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.itemBtnUnf).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.itemProgressBar).getVisibility());
    }

    @Test
    public void avatarTapOpensTheProfileInTheNetworksApp() throws Exception {
        MainActivity main = reportAfterChanges();
        ListView listView = open(main, R.id.mutualFollowers).findViewById(R.id.listview);
        // Row 0 of the mutuals is bob, and tapping his avatar starts an activity.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.itemProfilePic).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        // A profile link with the username, aimed at the network's app package.
        assertEquals("http://instagram.com/_u/bob", profile.getDataString());
        assertEquals("com.instagram.android", profile.getPackage());
    }
}
