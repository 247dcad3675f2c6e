/*
 * Tests the story viewer HikayeActivity against the local server, signed in as user 1001. A reel
 * with an image and a video fills the pager, and navigation wraps at both ends. A missing reel, an
 * empty reel or a failed request each close the viewer with a toast. Reels load asynchronously, so
 * every check first waits on the main looper.
 */
package com.evbevo.reportforplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.evbevo.reportforplus.AppTestSupport;
import com.evbevo.reportforplus.R;

import app.fragments.StoryImageFragment;
import app.fragments.StoryVideoFragment;
import c7.FragmentsPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.SocialNetworkServer;

/** The story viewer. */
@RunWith(RobolectricTestRunner.class)
public class HikayeActivityTest {
    private SocialNetworkServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.signedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the viewer for one user id and uses the same id as contentId; the username and profile
     * extras are fixed, since the tests look only at the reel.
     */
    private static HikayeActivity open(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HikayeActivity.class)
                .putExtra("contentUserId", userId).putExtra("contentUsername", "bob")
                .putExtra("contentProfile", "").putExtra("contentId", userId);
        return Robolectric.buildActivity(HikayeActivity.class, intent).setup().get();
    }

    @Test
    public void reelPagesImageAndVideoAndWraps() throws Exception {
        HikayeActivity viewer = open("2002");
        ViewPager pager = viewer.findViewById(R.id.trayViewPager);
        // The adapter fills once the reel request answers; the test expects two items for user
        // 2002.
        AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 2);
        FragmentsPagerAdapter adapter = (FragmentsPagerAdapter) pager.getAdapter();
        assertTrue(adapter.getItem(0) instanceof StoryImageFragment);
        assertTrue(adapter.getItem(1) instanceof StoryVideoFragment);
        // A video page receives its media address in the "url" argument.
        assertEquals("file:///story/2002-2.mp4", adapter.getItem(1).getArguments().getString("url"));

        viewer.goToNextStory();
        assertEquals(1, pager.getCurrentItem());
        // From the last page, next wraps to 0; from page 0, previous wraps back to the last page,
        // 1.
        viewer.goToNextStory();
        assertEquals(0, pager.getCurrentItem());
        viewer.goToPreviousStory();
        assertEquals(1, pager.getCurrentItem());
        viewer.findViewById(R.id.trayImgClose).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void missingReelEmptyReelAndFailedRequestCloseWithAToast() throws Exception {
        HikayeActivity noReel = open("2001");
        AppTestSupport.waitFor(noReel::isFinishing);
        // User 2001 is expected to have no reel, so the toast is the load error followed by ": "
        // and a detail the test doesn't pin down.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(noReel.getString(R.string.storie_load_error) + ": "));

        // The server reads its data live, so this edit affects the next request: an empty array
        // gives user 2003 a reel with no items.
        server.data().getJSONObject("reels").put("2003", new JSONArray());
        HikayeActivity empty = open("2003");
        AppTestSupport.waitFor(empty::isFinishing);
        assertEquals(empty.getString(R.string.storieanalyze_nodata), ShadowToast.getTextOfLatestToast());

        // An "errors" entry keyed by endpoint makes the server fail the reels request; the viewer
        // then shows the load error with "OnFailure" as the detail.
        server.data().put("errors", new JSONObject().put("reels", "rate limited"));
        HikayeActivity failed = open("2002");
        AppTestSupport.waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.storie_load_error) + ": OnFailure", ShadowToast.getTextOfLatestToast());
    }
}
