/*
 * Runs the app's main dashboard. On launch it loads the signed-in account's profile and story
 * tray, and when a refresh is due it rebuilds the stored follower and following lists and derives
 * new and lost followers from them. A refresh is a chain of asynchronous steps: paged follower
 * requests, then paged following requests, then four SQL passes over the local tables, ending in
 * finishLoading and updateAccountRecord, with each later page scheduled through the main-thread
 * handler after a short delay. Shared preferences carry state between steps and launches, chiefly
 * USER_ID, the follower and following counts used for the progress percentage, IS_FIRST_LOAD,
 * IS_UPDATING and LAST_RELOAD_TIME. API errors open dialogs that can delete the account's rows and
 * send the user back to sign-in, and every purchase or restore reported by billing is sent to a
 * remote verification request that sets IS_PREMIUM.
 */
package com.evbevo.reportforplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.onesignal.OneSignal;
import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;
import com.evbevo.reportforplus.commons.ProgressAnimText;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.fragments.BlockersFragment;
import app.fragments.FansFragment;
import app.fragments.LostFollowersFragment;
import app.fragments.MutualsFragment;
import app.fragments.NewFollowersFragment;
import app.fragments.UnFollowersFragment;
import app.fragments.VisitorsFragment;

import app.instagram.InstagramClient;

import c7.StoryAdapter;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;
import app.reportui.ProgressAnimation;

import models.Story;

import billing.PurchaseHelper;
import billing.PurchaseInfo;
import billing.PurchaseListener;
import billing.SkuInfo;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard screen; the fragment container and the dashboard scroll view swap visibility so that
 * only one of them shows at a time, as arranged by showFragment and hideFragment.
 */
public class MainActivity extends AppCompatActivity implements ProgressAnimation.ProgressListener {

    private ImageView proMenuButton;
    private FrameLayout mainFrame;
    private boolean isRefreshing = false;
    private DrawerLayout drawerLayout;
    /**
     * Overlay circle shown together with progressText during a refresh; finishLoading and
     * showError hide both of them together.
     */
    private CircleImageView proCircleAlpha;
    private ProgressAnimText progressText;
    /**
     * Running number of items handled during a refresh. startFullRefresh resets it to zero, and
     * each page or comparison pass adds its row count to it.
     */
    private int progressCount;
    /**
     * Current progress animation, replaced whenever the progress changes. finishLoading and
     * showError both call cancel on it, and the only paths that reach them start in
     * startFullRefresh, which creates it first.
     */
    private ProgressAnimation progressAnimation;
    private InstagramClient apiClient;
    /**
     * Created in onCreate on the main thread, so its delayed posts run on the UI thread; the
     * paging steps rely on this to touch views.
     */
    private Handler handler;
    private PurchaseHelper billingManager;
    FirebaseDatabase database;
    /**
     * Points at the "results" node of the realtime database; fetchCloseTime reads it once per
     * launch.
     */
    private com.google.firebase.database.DatabaseReference resultsReference;
    FirebaseAnalytics analytics;
    private NestedScrollView scrollView;
    /**
     * The same list object is handed to storiesAdapter in onCreate. loadStories appends to it and
     * then notifies the adapter, so it must be changed in place rather than reassigned.
     */
    private ArrayList<Story> stories;
    StoryAdapter storiesAdapter;
    private TextView usernameText, fullnameText, mediaCountText, followersCountText, followingsCountText;
    private CircleImageView profileImage;


    // Drops lost followers that appear again in the current followers list.
    @SuppressLint("Range")
    private void removeResolvedLostFollowers() {
        // Every lostFollower entry for this account, including ones stored by earlier refreshes;
        // each is checked below against the followers table that was just reloaded.
        Cursor totalBlock = ReportForApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND type='lostFollower'", null);
        if (totalBlock.getCount() != 0) {
            progressCount += totalBlock.getCount();
            // progressCount has just been raised by a positive count, so progressCount * 100 /
            // progressCount is 100: with 40 rows and a prior count of 460 it becomes 500, and 500
            // * 100 / 500 = 100.
            progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / progressCount, progressCount * 100 / progressCount, true,this);
            progressAnimation.setDuration(3000);
            progressText.setAnimation(progressAnimation);
            progressText.setTextSize(12);
        }
        if (totalBlock.getCount() != 0) {
            while (totalBlock.moveToNext()) {
                String userId = totalBlock.getString(totalBlock.getColumnIndex("userid"));
                Cursor findBlock = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND userid=?", new String[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                // A lost follower found again among the current followers has come back, so its
                // lostFollower row is deleted; entries for users who are still absent stay.
                if (findBlock.getCount() != 0) {
                    ReportForApp.database.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='lostFollower' AND userid=?", new Object[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                }
                // Each lookup cursor is closed inside the loop, so at most one is open beside the
                // outer cursor.
                findBlock.close();
            }
        }
        totalBlock.close();
        // Last step of the comparison chain that loadFollowings starts; from here the refresh is
        // wrapped up.
        finishLoading();
    }

    /**
     * Ends a completed refresh by hiding the progress overlay, stopping the animation and writing
     * the account record. Only removeResolvedLostFollowers calls it.
     */
    private void finishLoading() {
        progressText.setVisibility(View.GONE);
        proCircleAlpha.setVisibility(View.GONE);
        progressAnimation.cancel();
        // The comparison chain already runs on the UI thread, so runOnUiThread runs
        // updateAccountRecord at once instead of queueing it.
        runOnUiThread(this::updateAccountRecord);
    }

    /**
     * Reads the "results" node once and copies two of its children into preferences for other
     * screens to use.
     */
    private void fetchCloseTime() {
        resultsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // requireNonNull makes a missing child throw NullPointerException inside the
                // callback instead of storing any default value.
                String closeTime = Objects.requireNonNull(dataSnapshot.child("closeTimeMilis").getValue()).toString();
                String twoPackage = Objects.requireNonNull(dataSnapshot.child("twoPackageEnabled").getValue()).toString();
                // The close time must parse as an int: text such as "5000" is stored as 5000,
                // while text beyond the int range makes parseInt throw.
                PrefsHelper.getInstance(MainActivity.this).putInt(PrefKeys.CLOSE_TIME_MILLIS, Integer.parseInt(closeTime));
                // parseBoolean gives true only for "true", ignoring case; any other text is stored
                // as false.
                PrefsHelper.getInstance(MainActivity.this).putBoolean(PrefKeys.TWO_PACKAGE_ENABLED, Boolean.parseBoolean(twoPackage));
            }
        });
    }

    /**
     * Callback from each ProgressAnimation built with this activity as listener; nothing is done
     * when one finishes.
     */
    @Override
    public void onFinished(boolean isFinished) {
    }

    /**
     * Fills the horizontal story row from the story tray request. The list, its spinner and the
     * row header are hidden when the request fails, when parsing fails or when the tray is empty;
     * otherwise only the spinner is hidden.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadStories() {
        RelativeLayout secretStory = findViewById(R.id.secretSotryLayout);
        ProgressBar storyProgress = findViewById(R.id.recyclerProgress);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        apiClient.getStoryTray(new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each tray entry needs an "id" and a "user" object with pk, username,
                    // full_name and profile_pic_url; a missing key throws, stops the loop and
                    // keeps the stories already appended.
                    JSONArray trayArray = response.getJSONArray("tray");
                    for (int i = 0; i < trayArray.length(); i++) {
                        Story story = new Story();

                        String storyId = trayArray.getJSONObject(i).getString("id");
                        JSONObject storyInfo = trayArray.getJSONObject(i).getJSONObject("user");
                        String pk = storyInfo.getString("pk");
                        String username = storyInfo.getString("username");
                        String fullname = storyInfo.getString("full_name");
                        String profilePicUrl = storyInfo.getString("profile_pic_url");

                        story.setUserId(pk);
                        story.setUsername(username);
                        story.setFullName(fullname);
                        story.setProfilePicUrl(profilePicUrl);

                        story.setStoryId(storyId);
                        stories.add(story);
                    }
                } catch (JSONException ignored) {
                    recyclerView.setVisibility(View.GONE);
                    storyProgress.setVisibility(View.GONE);
                    secretStory.setVisibility(View.GONE);
                }
                // Reached after both a full parse and a parse failure, so the adapter is told
                // about whatever was appended either way.
                storiesAdapter.notifyDataSetChanged();
                // With zero stories the row is hidden; with at least one only the spinner is
                // hidden, and the list keeps whatever visibility it already has.
                if (stories.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    storyProgress.setVisibility(View.GONE);
                    secretStory.setVisibility(View.GONE);
                } else {
                    storyProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int statusCode, Throwable throwable, JSONObject errorResponse) {
                recyclerView.setVisibility(View.GONE);
                storyProgress.setVisibility(View.GONE);
                secretStory.setVisibility(View.GONE);
                // The request failing leaves the list empty and shows a long toast saying there is
                // no story data.
                Toast.makeText(MainActivity.this,getString(R.string.storieanalyze_nodata),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the analyze request that startFullRefresh schedules two seconds into a refresh; the
     * reply is only logged and does not take part in the refresh chain.
     */
    private void requestAnalysis() {
        apiClient.analyze(new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("kilitAnalizRes: ", response.toString());
            }

            @Override
            public void onError(int statusCode, Throwable throwable, JSONObject errorResponse) {
                Log.d("kilitAnalizFail: ", String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Billing for the offer's products; a purchase that it reports goes through verifyPurchase.
     * PremiumActivity builds its billing here too.
     */
    public static PurchaseHelper createPurchaseHelper(Activity activity) {
        // The four product ids kept in PrefKeys, including the trial id that onTryItClick buys.
        List<String> productList = new ArrayList<>();
        productList.add(PrefKeys.FIRST_PRODUCT_ID);
        productList.add(PrefKeys.SECOND_PRODUCT_ID);
        productList.add(PrefKeys.THIRD_PRODUCT_ID);
        productList.add(PrefKeys.TRIAL_PRODUCT_ID);
        // The subscription list and the in-app list each hold only the id "lifetime".
        List<String> subsProductList = Collections.singletonList("lifetime");
        List<String> inAppProductList = Collections.singletonList("lifetime");
        PurchaseHelper billingManager = new PurchaseHelper(activity, subsProductList, inAppProductList, productList, PrefKeys.LICENSE_KEY, true);
        // New purchases and restores both go through verifyPurchase, so a restore is checked
        // exactly like a new purchase. The loaded product map is not used.
        billingManager.setListener(new PurchaseListener() {
            @Override
            public void onPurchased(PurchaseInfo purchaseInfo) {
                verifyPurchase(activity, purchaseInfo.getSkuId(),
                        purchaseInfo.getPurchaseToken(),
                        purchaseInfo.getOrderId());
            }

            @Override
            public void onPurchaseRestored(PurchaseInfo purchaseInfo) {
                verifyPurchase(activity, purchaseInfo.getSkuId(),
                        purchaseInfo.getPurchaseToken(),
                        purchaseInfo.getOrderId());
            }

            @Override
            public void onProductsLoaded(Map<String, SkuInfo> map) {

            }
        });
        return billingManager;
    }

    /**
     * Posts the account and purchase details to the verification endpoint and sets IS_PREMIUM from
     * the reply. The post is asynchronous, so the flag changes when the reply arrives, not when
     * this method returns.
     */
    public static void verifyPurchase(Context context, String skuId, String purchaseToken, String purchaseOrderId) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Sends the platform's default HTTP agent string as the User-Agent header.
        client.setUserAgent(System.getProperty("http.agent"));
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            // Every field, including the package name, goes through ReportForApp.encodeBase64
            // before it is put into the JSON body; the user fields come from preferences and the
            // purchase fields from the caller.
            jsonParams.put("purchasePk", ReportForApp.encodeBase64(PrefsHelper.getInstance(context).getString(PrefKeys.USER_ID)));
            jsonParams.put("purchaseUname", ReportForApp.encodeBase64(PrefsHelper.getInstance(context).getString(PrefKeys.USERNAME)));
            jsonParams.put("purchasePiUrl", ReportForApp.encodeBase64(PrefsHelper.getInstance(context).getString(PrefKeys.PROFILE_PIC)));
            jsonParams.put("purchaseSkuId", ReportForApp.encodeBase64(skuId));
            jsonParams.put("purchaseToken", ReportForApp.encodeBase64(purchaseToken));
            jsonParams.put("purchaseOrderId", ReportForApp.encodeBase64(purchaseOrderId));
            jsonParams.put("authoryPackage", ReportForApp.encodeBase64(context.getPackageName()));
            entity = new StringEntity(jsonParams.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the JSON-object callbacks are overridden. A reply that the library parses as a JSON
        // array or as plain text goes to its default overloads and leaves IS_PREMIUM unchanged.
        client.post(context, "https://api.example/VerifuPurchase", entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed verification clears IS_PREMIUM, so a restore that fails verification
                // also removes a premium state stored earlier.
                PrefsHelper.getInstance(context).putBoolean(PrefKeys.IS_PREMIUM, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Any successful JSON-object reply sets premium; the content of the response is
                // not inspected.
                PrefsHelper.getInstance(context).putBoolean(PrefKeys.IS_PREMIUM, true);
            }
        });
    }

    /**
     * Writes the outcome of a finished refresh to the accounts row and to preferences. Clearing
     * IS_UPDATING turns the menu actions back on, and LAST_RELOAD_TIME restarts the window that
     * onCreate checks.
     */
    private void updateAccountRecord() {
        // HAS_LOADED_ONCE only ever goes from false to true here.
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.HAS_LOADED_ONCE, false)) {
            PrefsHelper.getInstance(this).putBoolean(PrefKeys.HAS_LOADED_ONCE, true);
        }
        // The reload time is stored as the decimal text of the current epoch milliseconds.
        String tTime = String.valueOf(System.currentTimeMillis());
        // loadFollowings clears IS_FIRST_LOAD before the comparison chain starts, so after a
        // completed refresh this normally writes "false".
        String gRl = String.valueOf(PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_FIRST_LOAD, true));
        ReportForApp.database.execSQL("UPDATE accounts SET first_load='" + gRl + "' WHERE user_id = " + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID));
        ReportForApp.database.execSQL("UPDATE accounts SET last_reload='" + tTime + "' WHERE user_id = " + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID));
        // The three text values from preferences are bound through the argument array, while the
        // user id is added to the WHERE clause as text.
        ReportForApp.database.execSQL("UPDATE accounts SET username=? WHERE user_id = " + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), new Object[]{PrefsHelper.getInstance(this).getString(PrefKeys.USERNAME)});
        ReportForApp.database.execSQL("UPDATE accounts SET fullname=? WHERE user_id = " + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), new Object[]{PrefsHelper.getInstance(this).getString(PrefKeys.FULL_NAME)});
        ReportForApp.database.execSQL("UPDATE accounts SET profile_pic=? WHERE user_id = " + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), new Object[]{PrefsHelper.getInstance(this).getString(PrefKeys.PROFILE_PIC)});
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.IS_UPDATING, false);
        // onCreate reads this value: once seven or more whole hours have passed since it, the next
        // launch starts a refresh.
        PrefsHelper.getInstance(this).putLong(PrefKeys.LAST_RELOAD_TIME, System.currentTimeMillis());
    }

    /**
     * Stops a running refresh and shows a dialog that cannot be cancelled, chosen by the error
     * text. Substrings are tested in the order below, so a text containing both
     * "challenge_required" and "rate limited" gets the challenge dialog.
     */
    private void showError(String errorMessage) {
        progressText.setVisibility(View.GONE);
        proCircleAlpha.setVisibility(View.GONE);
        progressAnimation.cancel();
        // IS_UPDATING is cleared before any dialog appears, so the menu works again whatever the
        // user picks.
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.IS_UPDATING, false);
        // An empty message comes from an error reply with no JSON body or no "message" key. Its
        // retry button wipes the account's data and restarts at AcilisActivity.
        if (errorMessage == null || errorMessage.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.update_err)).setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again), (dialog, which) -> resetAccountAndExit(dialog, which)).show();
            return;
        }
        // Challenge and checkpoint errors share the same text and both lead to a new web sign-in
        // after the account row is deleted.
        if (errorMessage.contains("challenge_required")) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.challenge_required)).setCancelable(false)
                    .setPositiveButton(getString(R.string.login_in), (dialog, which) -> onChallengeConfirmed(dialog, which)).show();
        } else if (errorMessage.contains("checkpoint_required")) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.challenge_required)).setCancelable(false)
                    .setPositiveButton(getString(R.string.login_in), (dialog, which) -> onCheckpointConfirmed(dialog, which)).show();
        } else if (errorMessage.contains("rate limited")) {
            // A rate limit only closes the dialog: no data is deleted and the refresh is not
            // retried.
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.rate_limited)).setCancelable(false)
                    .setPositiveButton(getString(R.string.st_ok), (dialog, which) -> dismissRateLimitDialog(dialog, which)).show();
        } else {
            // Any other text is shown as it is; its button also deletes the account row and clears
            // the session before the web sign-in.
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(errorMessage + "").setCancelable(false)
                    .setPositiveButton(getString(R.string.st_cancel), (dialog, which) -> onErrorConfirmed(dialog, which)).show();
        }
    }

    private static void dismissRateLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deletes only the accounts row, clears the client session and replaces this screen with
     * WebViewActivity; the stored follower, following and post tables are kept.
     */
    private void onCheckpointConfirmed(DialogInterface dialog, int which) {
        ReportForApp.database.execSQL("DELETE FROM accounts WHERE user_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        apiClient.clearSession();
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }

    /**
     * Runs the same sequence as onCheckpointConfirmed.
     */
    private void onChallengeConfirmed(DialogInterface dialog, int which) {
        ReportForApp.database.execSQL("DELETE FROM accounts WHERE user_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        apiClient.clearSession();
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }

    /**
     * Deletes the account's posts, likers, account row and current follower and following lists,
     * then restarts at AcilisActivity. The session is not cleared and lost_earned entries stay.
     */
    private void resetAccountAndExit(DialogInterface dialog, int which) {
        ReportForApp.database.execSQL("DELETE FROM posts WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM likers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM accounts WHERE user_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM followings WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        // The first snapshot tables are wiped only while IS_FIRST_LOAD is still true, that is
        // before any refresh has completed, so a later failure keeps the baseline used for new and
        // lost followers.
        if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_FIRST_LOAD, true)) {
            ReportForApp.database.execSQL("DELETE FROM first_followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
            ReportForApp.database.execSQL("DELETE FROM first_followings WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        }
        startActivity(new Intent(this, AcilisActivity.class));
        finish();
    }

    /**
     * Same clean-up and web sign-in as the challenge and checkpoint handlers, used for error texts
     * that match no known case.
     */
    private void onErrorConfirmed(DialogInterface dialog, int which) {
        ReportForApp.database.execSQL("DELETE FROM accounts WHERE user_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        apiClient.clearSession();
        startActivity(new Intent(this, WebViewActivity.class));
        finish();
    }

    /**
     * Starts the refresh chain. IS_UPDATING is set first so that menu clicks are blocked, then the
     * owner's lists are emptied so the pages written next form a fresh copy, then the progress
     * state is reset before the first request.
     */
    public void startFullRefresh() {
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.IS_UPDATING, true);
        ReportForApp.database.execSQL("DELETE FROM posts WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM likers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        ReportForApp.database.execSQL("DELETE FROM followings WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        // While IS_FIRST_LOAD is true the baseline is rebuilt too. Once a first load has finished,
        // first_followers and first_followings are left alone and stay the reference for later
        // comparisons.
        if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_FIRST_LOAD, true)) {
            ReportForApp.database.execSQL("DELETE FROM first_followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
            ReportForApp.database.execSQL("DELETE FROM first_followings WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "'");
        }
        // Zeroing the count is needed because every later percentage is computed from it as
        // progressCount * 100 / allRows across both lists.
        progressCount = 0;
        progressText.clearAnimation();
        proCircleAlpha.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setTextSize(12);
        // Built with 0 and 100; the first non-empty page replaces it with an animation for the
        // real percentage.
        progressAnimation = new ProgressAnimation(progressText, progressCount, 100, true, this);
        progressAnimation.setDuration(1000);
        progressText.setProgress(progressCount);
        progressText.setAnimation(progressAnimation);
        progressText.setTextColor(getResources().getColor(R.color.colorWhite));
        // Both loaded counters start at zero for the new pass.
        PrefsHelper.getInstance(this).putInt(PrefKeys.LOADED_FOLLOWERS, 0);
        PrefsHelper.getInstance(this).putInt(PrefKeys.LOADED_FOLLOWINGS, 0);
        // An empty cursor asks for the first page of followers.
        loadFollowers("");
        // The analysis request runs two seconds later, alongside the paging, and neither waits for
        // the other.
        handler.postDelayed(this::requestAnalysisOnUi, 2000);
        // FORCE_REFRESH is cleared as soon as the chain starts, not when it ends. A refresh that
        // fails therefore repeats on the next launch only if LAST_RELOAD_TIME is zero or more than
        // six hours old.
        PrefsHelper.getInstance(this).putString(PrefKeys.FORCE_REFRESH, "false");
    }

    /**
     * Adds 20 pixels to the right of every story item to space out the horizontal row; left, top
     * and bottom stay zero.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 20, 0);
        }
    }

    /**
     * startFullRefresh posts this through the handler; it and logAnalysisResult only move to the
     * UI thread and call requestAnalysis.
     */
    private void requestAnalysisOnUi() {
        runOnUiThread(this::logAnalysisResult);
    }

    private void logAnalysisResult() {
        requestAnalysis();
    }

    // Pages through the followers list, then continues with the followings list.
    public void loadFollowers(String end_cursor) {
        // The request is keyed by the stored USER_ID. Each reply handles one page and then
        // schedules either the next page or the switch to followings.
        apiClient.getFollowers(end_cursor, PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID),
                new InstagramClient.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray responseArray = response.getJSONObject("data").getJSONObject("user")
                                    .getJSONObject("edge_followed_by").getJSONArray("edges");
                            // org.json returns the text "null" for a JSON null, which is how
                            // end_cursor arrives on the last page; the check further down relies
                            // on that.
                            String startCursor = response.getJSONObject("data").getJSONObject("user")
                                    .getJSONObject("edge_followed_by").getJSONObject("page_info").getString("end_cursor");
                            // allRows is the sum of the counts stored by loadProfile, so the
                            // percentage covers both lists: 300 followers and 200 followings give
                            // 500, and a first page of 50 shows 50 * 100 / 500 = 10.
                            int allRows = PrefsHelper.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWER_COUNT) + PrefsHelper.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWING_COUNT);
                            // An empty page leaves the count and the animation unchanged.
                            if (responseArray.length() != 0) {
                                progressCount += responseArray.length();
                                progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / allRows, progressCount * 100 / allRows, true, MainActivity.this);
                                progressAnimation.setDuration(3000);
                                progressText.setAnimation(progressAnimation);
                                progressText.setTextSize(13);
                            }
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject userObject = responseArray.getJSONObject(i).getJSONObject("node");
                                String userId = userObject.getString("id");
                                String userName = userObject.getString("username");
                                String fullName = userObject.getString("full_name");
                                String profilePic = userObject.getString("profile_pic_url");
                                // During the first load every follower also goes into
                                // first_followers, so at the end the baseline matches the
                                // followers table row for row.
                                if (PrefsHelper.getInstance(MainActivity.this).getBoolean(PrefKeys.IS_FIRST_LOAD, true)) {
                                    ReportForApp.database.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{userId, userName, profilePic, fullName.replace("'", ""), PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID)});
                                }
                                // Apostrophes are removed from full names before storing. INSERT
                                // or replace overwrites a conflicting row instead of failing.
                                ReportForApp.database.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{userId, userName, profilePic, fullName.replace("'", ""), PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID)});
                            }
                            // Last page: wait 600 ms, then start the followings list from its
                            // first page.
                            if (startCursor.equals("null") || startCursor.isEmpty()) {
                                handler.postDelayed(this::startFollowingsOnUi, 600);
                                return;
                            }
                            // More pages remain: fetch the next one after one second, passing this
                            // page's end_cursor.
                            handler.postDelayed(() -> loadMoreFollowersOnUi(startCursor), 1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError("" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int statusCode, Throwable throwable, final JSONObject errorResponse) {
                        // With a JSON error body, its "message" picks the dialog in showError;
                        // without a body, or without that key, the generic retry dialog appears.
                        if (errorResponse != null) {
                            runOnUiThread(() -> {
                                try {
                                    showError("" + errorResponse.getString("message"));
                                } catch (JSONException e) {
                                    showError("");
                                }
                            });
                        } else {
                            showError("");
                        }
                    }

                    // These helpers belong to the anonymous listener, so the method references
                    // above resolve to them rather than to activity methods; together they return
                    // to the UI thread and call loadFollowers or loadFollowings again.
                    private void startFollowingsOnUi() {
                        runOnUiThread(() -> startFollowings());
                    }

                    private void startFollowings() {
                        loadFollowings("");
                    }

                    private void loadMoreFollowersOnUi(String startCursor) {
                        runOnUiThread(() -> loadMoreFollowers(startCursor));
                    }

                    private void loadMoreFollowers(String startCursor) {
                        loadFollowers(startCursor);
                    }
                });
    }

    // Pages through the followings list, then starts comparing followers.
    public void loadFollowings(String end_cursor) {
        // Same paging scheme as loadFollowers, but it reads edge_follow instead of
        // edge_followed_by and stores into followings and first_followings.
        apiClient.getFollowings(end_cursor, PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID),
                new InstagramClient.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray responseArray = response.getJSONObject("data").getJSONObject("user")
                                    .getJSONObject("edge_follow").getJSONArray("edges");
                            String startCursor = response.getJSONObject("data").getJSONObject("user")
                                    .getJSONObject("edge_follow").getJSONObject("page_info").getString("end_cursor");
                            // progressCount already includes every follower row, so the percentage
                            // keeps climbing from where followers stopped: with 300 + 200 rows and
                            // 300 followers loaded, a first followings page of 50 shows 350 * 100
                            // / 500 = 70.
                            int allRows = PrefsHelper.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWER_COUNT) + PrefsHelper.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWING_COUNT);
                            if (responseArray.length() != 0) {
                                progressCount += responseArray.length();
                                progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / allRows, progressCount * 100 / allRows, true, MainActivity.this);
                                progressAnimation.setDuration(3000);
                                progressText.setAnimation(progressAnimation);
                                progressText.setTextSize(12);
                            }
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject userObject = responseArray.getJSONObject(i).getJSONObject("node");
                                String userId = userObject.getString("id");
                                String userName = userObject.getString("username");
                                String fullName = userObject.getString("full_name");
                                String profilePic = userObject.getString("profile_pic_url");
                                if (PrefsHelper.getInstance(MainActivity.this).getBoolean(PrefKeys.IS_FIRST_LOAD, true)) {
                                    ReportForApp.database.execSQL("INSERT or replace INTO first_followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{userId, userName, profilePic, fullName.replace("'", ""), PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID)});
                                }
                                ReportForApp.database.execSQL("INSERT or replace INTO followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)", new Object[]{userId, userName, profilePic, fullName.replace("'", ""), PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID)});
                            }
                            // The end of the followings list means both lists are complete. Only
                            // now is IS_FIRST_LOAD cleared, so a refresh that fails earlier keeps
                            // the first-load state and rebuilds the baseline next time.
                            if (startCursor.equals("null") || startCursor.isEmpty()) {
                                if (PrefsHelper.getInstance(MainActivity.this).getBoolean(PrefKeys.IS_FIRST_LOAD, true)) {
                                    PrefsHelper.getInstance(MainActivity.this).putBoolean(PrefKeys.IS_FIRST_LOAD, false);
                                    // FIRST_LOAD_TIME records when the baseline was finished.
                                    PrefsHelper.getInstance(MainActivity.this).putLong(PrefKeys.FIRST_LOAD_TIME, System.currentTimeMillis());
                                }
                                // After 500 ms the comparison chain starts: new followers are
                                // added and cleaned up, then lost followers, then finishLoading.
                                handler.postDelayed(this::startFollowerComparisonOnUi, 500);
                                return;
                            }
                            handler.postDelayed(() -> loadMoreFollowingsOnUi(startCursor), 1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError("" + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int statusCode, Throwable throwable, final JSONObject errorResponse) {
                        if (errorResponse != null) {
                            runOnUiThread(() -> {
                                try {
                                    showError("" + errorResponse.getString("message"));
                                } catch (JSONException e) {
                                    showError("");
                                }
                            });
                        } else {
                            showError("");
                        }
                    }

                    // Like the helpers in loadFollowers, these belong to the listener; they move
                    // to the UI thread before starting the comparison or fetching the next page.
                    private void startFollowerComparisonOnUi() {
                        runOnUiThread(() -> startFollowerComparison());
                    }

                    private void startFollowerComparison() {
                        insertNewFollowers();
                    }

                    private void loadMoreFollowingsOnUi(String startCursor) {
                        runOnUiThread(() -> loadMoreFollowings(startCursor));
                    }

                    private void loadMoreFollowings(String startCursor) {
                        loadFollowings(startCursor);
                    }
                });
    }

    // Records followers that were not in the first snapshot as new followers.
    @SuppressLint("Range")
    private void insertNewFollowers() {
        try {
            // Compares by username: a follower whose username is missing from first_followers
            // counts as new. The IS NOT NULL filter matters because one NULL in a NOT IN list
            // makes the test unknown for every row, so nothing would match. Right after a first
            // load both tables are equal and no rows come back.
            Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND username NOT IN(SELECT username FROM first_followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND username IS NOT NULL)", null);
            if (cursor.getCount() != 0) {
                progressCount += cursor.getCount();
                // This percentage also works out to 100, as in removeResolvedLostFollowers.
                progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / progressCount, progressCount * 100 / progressCount, true, this);
                progressAnimation.setDuration(3000);
                progressText.setAnimation(progressAnimation);
                progressText.setTextSize(12);
            }
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String userName = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    // Existence is checked by userid, so a user already stored as a new follower
                    // is not added again on later refreshes.
                    Cursor findUser = ReportForApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='newFollowers'", new String[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                    if (findUser.getCount() == 0) {
                        // The date column gets the literal 'toDay' rather than a timestamp.
                        ReportForApp.database.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'newFollowers','toDay',?)", new Object[]{userId, userName, profilePicUrl, PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID)});
                    }
                    findUser.close();
                }
            }
            cursor.close();
            // Continues the chain only if no SQLiteException was thrown; on one the error is
            // printed, and finishLoading is not reached.
            removeResolvedNewFollowers();
        } catch (SQLiteException ep) {
            ep.printStackTrace();
        }
    }

    // Drops new followers that are no longer in the current followers list.
    @SuppressLint("Range")
    private void removeResolvedNewFollowers() {
        // Every newFollowers entry for this account, including ones stored by earlier refreshes.
        Cursor totalBlock = ReportForApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND type='newFollowers'", null);
        if (totalBlock.getCount() != 0) {
            progressCount += totalBlock.getCount();
            progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / progressCount, progressCount * 100 / progressCount, true,this);
            progressAnimation.setDuration(3000);
            progressText.setAnimation(progressAnimation);
            progressText.setTextSize(12);
        }
        if (totalBlock.getCount() != 0) {
            while (totalBlock.moveToNext()) {
                String userId = totalBlock.getString(totalBlock.getColumnIndex("userid"));
                Cursor findBlock = ReportForApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND userid=?", new String[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                // The opposite test to removeResolvedLostFollowers: the entry is deleted when the
                // user is no longer among the followers, for example someone who followed and then
                // left again.
                if (findBlock.getCount() == 0) {
                    ReportForApp.database.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='newFollowers' AND userid=?", new Object[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                }
                findBlock.close();
            }
        }
        totalBlock.close();
        // Runs inside the try block of insertNewFollowers, so a SQLiteException from here or later
        // in the chain is caught there.
        insertLostFollowers();
    }

    // Records followers of the first snapshot that are missing now as lost followers.
    @SuppressLint("Range")
    private void insertLostFollowers() {
        try {
            // Mirror of the new-follower query: baseline followers whose username is missing from
            // the current list are lost. Baseline {a, b, c} and current {a, c, d} give b as lost
            // here and d as new in insertNewFollowers.
            Cursor cursor = ReportForApp.database.rawQuery("SELECT * FROM first_followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND username NOT IN(SELECT username FROM followers WHERE owner_id='" + PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID) + "' AND username IS NOT NULL)", null);
            if (cursor.getCount() != 0) {
                progressCount += cursor.getCount();
                progressAnimation = new ProgressAnimation(progressText, progressCount * 100 / progressCount, progressCount * 100 / progressCount, true, this);
                progressAnimation.setDuration(3000);
                progressText.setAnimation(progressAnimation);
                progressText.setTextSize(12);
            }
            // With nothing to add, go straight to the clean-up step so that the chain still
            // reaches finishLoading.
            if (cursor.getCount() == 0) {
                cursor.close();
                removeResolvedLostFollowers();
                return;
            }
            while (cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("userid"));
                String userName = cursor.getString(cursor.getColumnIndex("username"));
                String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                // Like the new-follower check, this looks up by userid, so each lost follower is
                // stored once however many refreshes find it missing.
                Cursor findUser = ReportForApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='lostFollower'", new String[]{PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), userId});
                if (findUser.getCount() == 0) {
                    ReportForApp.database.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'lostFollower','toDay',?)", new Object[]{userId, userName, profilePicUrl, PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID)});
                }
                findUser.close();
            }
            cursor.close();
            removeResolvedLostFollowers();
        } catch (SQLiteException ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Fetches the account's profile, shows it in the header and stores the names, picture and
     * counts in preferences and in the accounts row. The stored follower and following counts are
     * what loadFollowers and loadFollowings divide by for the progress.
     */
    public void loadProfile() {
        apiClient.getUserInfo(PrefsHelper.getInstance(this).getString(PrefKeys.USER_ID), new InstagramClient.ResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject userData = response.getJSONObject("user");
                    String userPk = userData.getString("pk");
                    String userName = userData.getString("username");
                    String fullName = userData.getString("full_name");
                    String proPic = userData.getString("profile_pic_url");
                    String mCount = userData.getString("media_count");
                    String fgCount = userData.getString("following_count");
                    String frCount = userData.getString("follower_count");
                    mediaCountText.setText(mCount);
                    followersCountText.setText(frCount);
                    followingsCountText.setText(fgCount);
                    // Only an https picture URL is loaded; otherwise the cached image set in
                    // onCreate, if any, stays.
                    if (proPic.startsWith("https://")) {
                        Picasso.get().load(proPic).into(profileImage);
                    }
                    // An empty full name falls back to the username.
                    if (!fullName.isEmpty()) {
                        fullnameText.setText(fullName);
                    } else {
                        fullnameText.setText(userName);
                    }
                    usernameText.setText(String.format("@%s", userName));
                    PrefsHelper.getInstance(MainActivity.this).putString(PrefKeys.USERNAME, userName);
                    PrefsHelper.getInstance(MainActivity.this).putString(PrefKeys.FULL_NAME, fullName);
                    PrefsHelper.getInstance(MainActivity.this).putString(PrefKeys.PROFILE_PIC, proPic);
                    // The counts arrive as text and are stored as ints; the follower and following
                    // counts set the total for the next refresh's progress.
                    PrefsHelper.getInstance(MainActivity.this).putInt(PrefKeys.MEDIA_COUNT, Integer.parseInt(mCount));
                    PrefsHelper.getInstance(MainActivity.this).putInt(PrefKeys.FOLLOWING_COUNT, Integer.parseInt(fgCount));
                    PrefsHelper.getInstance(MainActivity.this).putInt(PrefKeys.FOLLOWER_COUNT, Integer.parseInt(frCount));
                    ReportForApp.database.execSQL("UPDATE accounts SET username = ? WHERE user_id='" + PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID) + "'", new Object[]{userName});
                    ReportForApp.database.execSQL("UPDATE accounts SET fullname = ? WHERE user_id='" + PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID) + "'", new Object[]{fullName});
                    ReportForApp.database.execSQL("UPDATE accounts SET profile_pic = ? WHERE user_id='" + PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID) + "'", new Object[]{proPic});

                } catch (JSONException e) {
                    // A missing field shows a toast with the exception text and then signs the
                    // user out through logoutUser.
                    runOnUiThread(() -> showProfileError(e));
                }
            }

            @Override
            public void onError(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // A failed profile request is handled the same way: toast, then sign-out.
                Toast.makeText(MainActivity.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
                logoutUser("exception");
            }

            private void showProfileError(JSONException e) {
                Toast.makeText(MainActivity.this, getString(R.string.signin_again) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                logoutUser("exception");
            }
        });
    }

    /**
     * With "exception" the sign-out runs at once; any other value asks for confirmation first.
     * Both paths delete the owner's stored data, clear the session and open GirisActivity whether
     * or not the logout request succeeds.
     */
    public void logoutUser(String errType) {
        if (errType.equals("exception")) {
            apiClient.logout(new InstagramClient.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // The success and error callbacks run the same clean-up, so a failed logout
                    // request still signs the user out on the device.
                    Toast.makeText(MainActivity.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
                    ReportForApp.deleteOwnerData(PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID));
                    apiClient.clearSession();
                    Intent login = new Intent(MainActivity.this, GirisActivity.class);
                    startActivity(login);
                    finish();
                }

                @Override
                public void onError(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(MainActivity.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
                    ReportForApp.deleteOwnerData(PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID));
                    apiClient.clearSession();
                    Intent login = new Intent(MainActivity.this, GirisActivity.class);
                    startActivity(login);
                    finish();
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.logout_info))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.menu_logout), (dialog, which) -> confirmLogout(dialog, which))
                    .setNegativeButton(getString(R.string.st_cancel), (dialog, which) -> dismissLogoutDialog(dialog, which))
                    .show();
        }
    }

    /**
     * Sign-out confirmed from the dialog; unlike the "exception" path it shows no toast.
     */
    private void confirmLogout(DialogInterface dialog, int which) {
        apiClient.logout(new InstagramClient.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                ReportForApp.deleteOwnerData(PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID));
                apiClient.clearSession();
                Intent login = new Intent(MainActivity.this, GirisActivity.class);
                startActivity(login);
                finish();
            }

            @Override
            public void onError(int statusCode, Throwable throwable, JSONObject errorResponse) {
                ReportForApp.deleteOwnerData(PrefsHelper.getInstance(MainActivity.this).getString(PrefKeys.USER_ID));
                apiClient.clearSession();
                Intent login = new Intent(MainActivity.this, GirisActivity.class);
                startActivity(login);
                finish();
            }
        });
    }

    private static void dismissLogoutDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * The extra tells PremiumActivity that it was opened from this screen.
     */
    public void openPremium() {
        Intent premium = new Intent(MainActivity.this, PremiumActivity.class);
        premium.putExtra(PremiumActivity.EXTRA_FROM_MAIN, true);
        startActivity(premium);
    }

    /**
     * hideFragment runs first and resets both containers, so passing null just returns to the
     * dashboard. A non-null fragment replaces whatever was in frame_main, and the dashboard scroll
     * view is hidden.
     */
    public void showFragment(Fragment fragment) {
        hideFragment();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, fragment).commit();
            mainFrame.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the container's child views directly and shows the dashboard again; it does not go
     * through the fragment manager.
     */
    public void hideFragment() {
        mainFrame.removeAllViews();
        mainFrame.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    //BIND LISTENERS

    private void bindClickListeners() {
        proMenuButton.setOnClickListener(v -> onProMenuClick(v));
        findViewById(R.id.stalkers).setOnClickListener(v -> onStalkersClick(v));
        findViewById(R.id.blockers).setOnClickListener(v -> onBlockersClick(v));
        findViewById(R.id.newFollowers).setOnClickListener(v -> onNewFollowersClick(v));
        findViewById(R.id.lostFollowers).setOnClickListener(v -> onLostFollowersClick(v));
        findViewById(R.id.unFollowers).setOnClickListener(v -> onUnFollowersClick(v));
        findViewById(R.id.fanFollowers).setOnClickListener(v -> onFanFollowersClick(v));
        findViewById(R.id.mutualFollowers).setOnClickListener(v -> onMutualFollowersClick(v));
        findViewById(R.id.drawerSubscription).setOnClickListener(v -> onSubscriptionClick(v));
        findViewById(R.id.drawerRestore).setOnClickListener(v -> onRestoreClick(v));
        findViewById(R.id.drawerLogout).setOnClickListener(v -> onDrawerLogoutClick(v));
        findViewById(R.id.drawerRate).setOnClickListener(v -> onDrawerRateClick(v));
        findViewById(R.id.drawerContact).setOnClickListener(v -> onDrawerContactClick(v));
        findViewById(R.id.drawerPrivacyPolicy).setOnClickListener(v -> onPrivacyPolicyClick(v));
        findViewById(R.id.drawerTermsOfUsage).setOnClickListener(v -> onTermsClick(v));
        findViewById(R.id.drawerClose).setOnClickListener(v -> onDrawerCloseClick(v));
    }

    /**
     * Even opening the drawer is blocked while a refresh runs.
     */
    private void onProMenuClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onStalkersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            VisitorsFragment fragment = new VisitorsFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onBlockersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            BlockersFragment fragment = new BlockersFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onNewFollowersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            NewFollowersFragment fragment = new NewFollowersFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The lost-followers list also needs HAS_RATED; until that is set the rate dialog shows
     * instead, and pressing its rate button sets the flag.
     */
    private void onLostFollowersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.HAS_RATED, false)) {
                LostFollowersFragment fragment = new LostFollowersFragment();
                showFragment(fragment);
            } else {
                showRateDialog();
            }
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onUnFollowersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            UnFollowersFragment fragment = new UnFollowersFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onFanFollowersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            FansFragment fragment = new FansFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onMutualFollowersClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            MutualsFragment fragment = new MutualsFragment();
            showFragment(fragment);
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Premium users only get a toast; the drawer closes in both cases.
     */
    private void onSubscriptionClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                Toast.makeText(this, getString(R.string.premium_activited), Toast.LENGTH_LONG).show();
            } else {
                openPremium();
            }
            drawerLayout.closeDrawers();
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports the stored IS_PREMIUM flag only; no billing query or verification starts here.
     */
    private void onRestoreClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            Toast.makeText(this, getString(PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false) ? R.string.is_restored : R.string.is_not_restored), Toast.LENGTH_SHORT).show();
            drawerLayout.closeDrawers();
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    private void onDrawerLogoutClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            logoutUser("byuser");
            drawerLayout.closeDrawers();
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the store app first; if no activity can handle the market URI, the store's web page
     * opens instead.
     */
    private void onDrawerRateClick(View view) {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Opens an email chooser addressed to the contact address resource, with the device model and
     * Android version filled into the body.
     */
    private void onDrawerContactClick(View view) {
        if (!PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_UPDATING, false)) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_mail), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Device Model: " + android.os.Build.MODEL + "\n" + "Android Version: " + android.os.Build.VERSION.RELEASE + "\n");
            startActivity(Intent.createChooser(emailIntent, "Email: "));
            drawerLayout.closeDrawers();
        } else {
            Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the policy URL kept in a string resource and closes the drawer.
     */
    private void onPrivacyPolicyClick(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse(getString(R.string.privacy_policy)));
        startActivity(rateIntent);
        drawerLayout.closeDrawers();
    }

    /**
     * Same as onPrivacyPolicyClick, using the terms resource.
     */
    private void onTermsClick(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse(getString(R.string.terms_of_usage)));
        startActivity(rateIntent);
        drawerLayout.closeDrawers();
    }

    private void onDrawerCloseClick(View view) {
        drawerLayout.closeDrawers();
    }

    /**
     * Shows the custom rate dialog that gates the lost-followers list. The views are looked up
     * after show(), which works because they were inflated before the dialog was built.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_rate, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        TextView rateTitleText = view.findViewById(R.id.rateTitle);
        TextView rateDescText = view.findViewById(R.id.rateDesc);
        Button rateButton = view.findViewById(R.id.btnRateUs);
        ImageView closeDialog = view.findViewById(R.id.rateClose);
        rateTitleText.setText(getString(R.string.menu_new_unfollowers));
        rateDescText.setText(getString(R.string.rate_us_dialog_lost));
        rateButton.setOnClickListener(v -> onRateDialogClick(alertDialog, v));
        closeDialog.setOnClickListener(v -> onRateCloseClick(alertDialog, v));
    }

    private static void onRateCloseClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * HAS_RATED is set once the store has been opened, whether or not a rating is left, and that
     * unlocks the lost-followers list.
     */
    private void onRateDialogClick(AlertDialog alertDialog, View view) {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.HAS_RATED, true);
        alertDialog.dismiss();
    }

    /**
     * Shows the trial offer dialog. btnTitle picks its title and text: "stalkers", "blockers",
     * "bestliked" and "bestcommented" are recognised, and any other value falls back to the
     * subscription text.
     */
    public void showTryDialog(String btnTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_try, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        TextView tryTitleText = view.findViewById(R.id.tryTitle);
        TextView tryDescText = view.findViewById(R.id.tryDesc);
        Button tryButton = view.findViewById(R.id.btnTryIt);
        ImageView closeDialog = view.findViewById(R.id.tryClose);

        if (btnTitle.equals("stalkers")) {
            tryTitleText.setText(getString(R.string.menu_visitors));
            tryDescText.setText(getString(R.string.try_free_stalkers));
        } else if (btnTitle.equals("blockers")) {
            tryTitleText.setText(getString(R.string.menu_blockedby));
            tryDescText.setText(getString(R.string.try_free_blockers));
        } else if (btnTitle.equals("bestliked")) {
            tryTitleText.setText(getString(R.string.menu_most_liked_post));
            tryDescText.setText(getString(R.string.try_free_bestliked));
        } else if (btnTitle.equals("bestcommented")) {
            tryTitleText.setText(getString(R.string.menu_most_commented_post));
            tryDescText.setText(getString(R.string.try_free_bestcomm));
        } else {
            tryTitleText.setText(getString(R.string.menu_subscription));
            tryDescText.setText(getString(R.string.try_free_dialog));
        }
        tryButton.setOnClickListener(v -> onTryItClick(alertDialog, v));
        closeDialog.setOnClickListener(v -> onTryCloseClick(alertDialog, v));
    }

    /**
     * Closing the trial dialog still leads to the premium screen.
     */
    private void onTryCloseClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
        openPremium();
    }

    /**
     * Buys the trial product through the billing helper made in onCreate; a completed purchase
     * reaches verifyPurchase through that helper's listener.
     */
    private void onTryItClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
        billingManager.purchase(this, PrefKeys.TRIAL_PRODUCT_ID);
    }

    /**
     * Back first closes an open drawer, then leaves an open fragment view, and only then falls
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (mainFrame.getVisibility() == View.VISIBLE) {
                hideFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets up services, views and the story row, then either closes because a VPN is active or
     * loads the profile and stories and decides whether to refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handler = new Handler();
        database = FirebaseDatabase.getInstance();
        apiClient = InstagramClient.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        resultsReference = database.getReference("results");
        // billingManager must exist before onTryItClick can run, so it is created before any click
        // listener is bound.
        billingManager = createPurchaseHelper(this);

        proMenuButton = findViewById(R.id.proMenu);
        mainFrame = findViewById(R.id.frame_main);
        drawerLayout = findViewById(R.id.drawerLayout);
        proCircleAlpha = findViewById(R.id.proCircleAlpha);
        progressText = findViewById(R.id.proTextProgress);
        scrollView = findViewById(R.id.nestedScrollView);
        // Push is disabled for premium users and enabled for everyone else.
        if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
            OneSignal.disablePush(true);
        } else {
            OneSignal.disablePush(false);
        }
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.MAIN_OPENED, true);
        stories = new ArrayList<>();
        // The adapter holds the same list object that loadStories fills.
        storiesAdapter = new StoryAdapter(this, stories, R.layout.rows_hikaye_kullanici);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(storiesAdapter);
        usernameText = findViewById(R.id.proUsername);
        fullnameText = findViewById(R.id.proFullname);
        mediaCountText = findViewById(R.id.proMediaCounts);
        followersCountText = findViewById(R.id.proFollowersCount);
        followingsCountText = findViewById(R.id.proFollowingsCount);
        profileImage = findViewById(R.id.proProfilePicture);
        // Shows the cached picture at once; loadProfile replaces it when a fresh https URL
        // arrives.
        if (!PrefsHelper.getInstance(this).getString(PrefKeys.PROFILE_PIC).isEmpty()) {
            Picasso.get().load(PrefsHelper.getInstance(this).getString(PrefKeys.PROFILE_PIC)).into(profileImage);
        }
        // fetchCloseTime, loadProfile and loadStories are asynchronous and run independently of
        // each other.
        fetchCloseTime();
        bindClickListeners();
        setupDrawer();
        // With a VPN active the screen closes after a toast and nothing is loaded.
        if (ReportForApp.isVpnConnected()) {
            Toast.makeText(MainActivity.this, getString(R.string.vpn_close), Toast.LENGTH_LONG).show();
            finish();
        } else {
            loadProfile();
            loadStories();
            // A last reload 7.5 hours ago gives 27,000,000 ms, which toHours truncates to 7, so a
            // refresh starts; at 6 hours 59 minutes the value is 6 and none starts.
            long milis = System.currentTimeMillis() - PrefsHelper.getInstance(this).getLong(PrefKeys.LAST_RELOAD_TIME);
            long hours = TimeUnit.MILLISECONDS.toHours(milis);
            // Refresh on first run, after six hours, or when a refresh was requested.
            if (PrefsHelper.getInstance(this).getLong(PrefKeys.LAST_RELOAD_TIME) == 0 || hours > 6 || PrefsHelper.getInstance(this).getString(PrefKeys.FORCE_REFRESH).equals("true")) {
                // The refresh starts without waiting for loadProfile's reply, so early pages may
                // compute progress from counts stored on an earlier launch.
                startFullRefresh();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Attaches a drawer toggle without a toolbar and fills the drawer header from the stored
     * names, preferring the full name. The header text is set once here; later profile updates do
     * not change it.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        String username = PrefsHelper.getInstance(this).getString(PrefKeys.USERNAME);
        String fullName = PrefsHelper.getInstance(this).getString(PrefKeys.FULL_NAME);

        TextView textView = findViewById(R.id.drawerUsername);
        if (fullName.isEmpty()) {
            textView.setText(username);
        } else {
            textView.setText(fullName);
        }
    }
}
