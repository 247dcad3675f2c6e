/*
 * Full-screen story viewer for one account. onCreate reads the account's identifiers from intent
 * extras, shows the username and profile picture, and binds a ViewPager and tab dots to an adapter
 * over a shared fragment list, then calls loadStories. loadStories asks the API client for the
 * reel items of contentId and turns each into a Story; addStoryFragments then builds one video or
 * image fragment per story into that list before the adapter is told to refresh. A failed request
 * or an unparsable or empty response shows a toast and closes the screen; the public next and
 * previous methods step the pager with wrap-around.
 */
package com.evbevo.reportforplus.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import c7.FragmentsPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbevo.reportforplus.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.instagram.InstagramClient;

import app.fragments.StoryImageFragment;
import app.fragments.StoryVideoFragment;

import models.Story;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HikayeActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private InstagramClient apiClient;
    private FragmentsPagerAdapter adapter;
    /**
     * This is the same list handed to the adapter in onCreate, so pages appear by adding to it and
     * then calling notifyDataSetChanged.
     */
    private List<Fragment> fragments;
    FirebaseAnalytics analytics;
    /**
     * Kept in step with fragments, index for index, and its size sets where the pager wraps.
     */
    private ArrayList<Story> stories;
    String contentUserId, contentFullname, contentUsername, contentProfile;
    String contentId;


    private void loadStories(String userId) {
        // The bar stays visible until one of the callbacks below hides it.
        progressBar.setVisibility(View.VISIBLE);

        apiClient.fetchReelViewers(userId, new InstagramClient.ResponseListener() {
            @Override
            public void onError(int statusCode, Throwable error, JSONObject response) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(HikayeActivity.this, getString(R.string.storie_load_error) + ": OnFailure", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Stories are read from data.reels_media[0].items; a missing key or an empty
                    // reels_media array throws JSONException, which the catch below handles.
                    JSONArray reelItems = jsonObject.getJSONObject("data")
                            .getJSONArray("reels_media")
                            .getJSONObject(0)
                            .getJSONArray("items");


                    for (int i = 0; i < reelItems.length(); i++) {
                        Story story = new Story();
                        JSONObject item = reelItems.getJSONObject(i);
                        String typename = item.getString("__typename");

                        // Only the typename GraphStoryVideo is taken as a video, using the first
                        // entry of video_resources and video_duration; any other typename becomes
                        // an image from display_url. Type "2" marks a video and "1" an image, the
                        // codes addStoryFragments checks.
                        if (typename.equals("GraphStoryVideo")) {
                            String videoUrl = item.getJSONArray("video_resources").getJSONObject(0).getString("src");
                            int duration = item.getInt("video_duration");

                            story.setVideoUrl(videoUrl);
                            story.setType("2");
                            story.setDuration(duration);

                        } else {
                            story.setImageUrl(item.getString("display_url"));
                            story.setType("1");

                        }
                        stories.add(story);
                    }
                    // An items array of length zero leaves the list empty, so a toast is shown and
                    // the screen closes.
                    if (stories.size() != 0) {
                        addStoryFragments();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(HikayeActivity.this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
                        finish();
                    }


                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(HikayeActivity.this, getString(R.string.storie_load_error) + ": "+e.getMessage() , Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        });
    }

    private void addStoryFragments() {
        for (int i = 0; i < stories.size(); i++) {
            // Type "2" gets a video fragment; every other type, "1" included, gets an image
            // fragment, and each receives its URL in the url argument.
            if (stories.get(i).getType().equals("2")) {
                Fragment fragment = new StoryVideoFragment();
                fragments.add(fragment);

                Bundle bundle = new Bundle();
                bundle.putString("url", stories.get(i).getVideoUrl());
                // Only a video that is itself the first story starts on its own.
                bundle.putBoolean("first_video", i == 0);
                fragment.setArguments(bundle);
            } else {
                Fragment fragment = new StoryImageFragment();
                fragments.add(fragment);

                Bundle bundle = new Bundle();
                bundle.putString("url", stories.get(i).getImageUrl());
                fragment.setArguments(bundle);
            }
        }
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * Go to next story.
     */
    public void goToNextStory() {
        // Wraps at both ends: with three stories, next from index 2 goes to 0, and previous from 0
        // (below) goes to 2.
        viewPager.setCurrentItem(viewPager.getCurrentItem() == stories.size() - 1 ? 0 : viewPager.getCurrentItem() + 1);
    }

    /**
     * Go to previous story.
     */
    public void goToPreviousStory() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() == 0 ? stories.size() - 1 : viewPager.getCurrentItem() - 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before the content view is set, because window features
        // must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hikaye);

        fragments = new ArrayList<>();
        apiClient = InstagramClient.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(HikayeActivity.this);
        stories = new ArrayList<>();
        viewPager = findViewById(R.id.trayViewPager);
        progressBar = findViewById(R.id.trayProgress);
        TextView usernameTextView = findViewById(R.id.trayUsername);
        ImageView imageView = findViewById(R.id.trayImgClose);
        CircleImageView imageViewProfile = findViewById(R.id.trayProfilePic);

        // The adapter starts with an empty list, which is filled after the stories load.
        adapter = new FragmentsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.trayTabLayout);
        // Passing true turns on auto refresh, so the tabs follow the adapter when its data set
        // changes.
        tabLayout.setupWithViewPager(viewPager, true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent() != null) {
            contentUserId = getIntent().getStringExtra("contentUserId");
            contentFullname = getIntent().getStringExtra("contentFullname");
            contentUsername = getIntent().getStringExtra("contentUsername");
            contentProfile = getIntent().getStringExtra("contentProfile");
            contentId = getIntent().getStringExtra("contentId");
            usernameTextView.setText(contentUsername);
            imageView.setOnClickListener(v -> onCloseClicked(v));

            if (contentProfile.startsWith("https://") || contentProfile.startsWith("http://")) {

                Picasso.get()
                        .load(contentProfile)
                        .into(imageViewProfile);
            }
            // Stories are requested by contentId, not by contentUserId.
            loadStories(contentId);
        } else {
            Toast.makeText(this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
