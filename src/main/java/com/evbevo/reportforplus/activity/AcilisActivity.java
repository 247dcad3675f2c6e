/*
 * Splash screen that decides which screen comes next. onCreate queues two tasks on one handler. At
 * 1700 ms comes a single read of the results node in the Firebase Realtime Database, whose answer
 * stores button texts and flags through PrefsHelper and then navigates. At 4500 ms comes a
 * fallback that writes defaults and navigates if no result has done so yet. Both paths use the
 * progress bar's visibility to avoid navigating twice, and a detected VPN cancels both tasks and
 * closes the screen.
 */
package com.evbevo.reportforplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class AcilisActivity extends Activity {
    private ProgressBar progressBar;
    private DatabaseReference resultsReference;
    FirebaseDatabase firebaseDatabase;
    FirebaseAnalytics analytics;
    /**
     * Created on the main thread's looper when the activity is constructed; both delayed tasks are
     * posted here, so one removeCallbacksAndMessages(null) cancels them together.
     */
    private final Handler handler = new Handler();


    /**
     * Fetch remote results.
     */
    private void fetchRemoteResults() {
        // Fetch results from Firebase
        ValueEventListener resultListener = new ValueEventListener() {
            // Called on the error path of the remote read: fixed defaults stand in for the remote
            // settings before the same navigation as a successful read, unless the screen is
            // already finishing (the fallback moved on, or the user left).
            @Override
            public void onCancelled(DatabaseError databaseError) {

                // These defaults are written even when the screen is already finishing, so a late
                // failure still overwrites the stored close time and package flag.
                PrefsHelper.getInstance(AcilisActivity.this).putInt(PrefKeys.CLOSE_TIME_MILLIS, 3500);
                PrefsHelper.getInstance(AcilisActivity.this).putBoolean(PrefKeys.TWO_PACKAGE_ENABLED, true);

                if (isFinishing()) return;

                progressBar.setVisibility(View.GONE);

                // Routing: if the intro was never shown, go to IntroActivity; if it was shown and
                // the user is premium, go to GirisActivity; if it was shown without premium, go to
                // PremiumActivity.
                if (PrefsHelper.getInstance(AcilisActivity.this).getBoolean(PrefKeys.INTRO_SHOWN, false)) {
                    if (PrefsHelper.getInstance(AcilisActivity.this)
                            .getBoolean(PrefKeys.IS_PREMIUM, false)) {
                        Intent i = new Intent(AcilisActivity.this, GirisActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(AcilisActivity.this, PremiumActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    Intent i = new Intent(AcilisActivity.this, IntroActivity.class);
                    startActivity(i);
                    finish();

                }
            }

            @Override
            public void onDataChange(DataSnapshot data) {
                // Every key must exist, since requireNonNull throws on a missing child and the
                // exception leaves the callback before any navigation. Values are read through
                // toString, so a stored number 3500 parses to 3500 below, while "3.5" would throw
                // NumberFormatException; parseBoolean yields true only for "true" in any letter
                // case, and any other text gives false.
                String buttonText = Objects.requireNonNull(data.child("buttonText").getValue()).toString();
                String altBtnText = Objects.requireNonNull(data.child("altBtnText").getValue()).toString();
                String closeTimeMilis = Objects.requireNonNull(data.child("closeTimeMilis").getValue()).toString();
                String twoPackageEnabled = Objects.requireNonNull(data.child("twoPackageEnabled").getValue()).toString();
                String showPText = Objects.requireNonNull(data.child("showPText").getValue()).toString();
                String showTextAlt = Objects.requireNonNull(data.child("showTextAlt").getValue()).toString();


                // Settings are saved before the isFinishing check, so a result that arrives after
                // the fallback has moved on still updates what later screens read.
                PrefsHelper.getInstance(AcilisActivity.this).putString(PrefKeys.BUTTON_TEXT, buttonText);
                PrefsHelper.getInstance(AcilisActivity.this).putString(PrefKeys.ALT_BUTTON_TEXT, altBtnText);
                PrefsHelper.getInstance(AcilisActivity.this).putInt(PrefKeys.CLOSE_TIME_MILLIS
                        , Integer.parseInt(closeTimeMilis));
                PrefsHelper.getInstance(AcilisActivity.this).putBoolean(PrefKeys.TWO_PACKAGE_ENABLED
                        , Boolean.parseBoolean(twoPackageEnabled));
                PrefsHelper.getInstance(AcilisActivity.this).putBoolean(PrefKeys.SHOW_P_TEXT
                        , Boolean.parseBoolean(showPText));
                PrefsHelper.getInstance(AcilisActivity.this).putBoolean(PrefKeys.SHOW_TEXT_ALT
                        , Boolean.parseBoolean(showTextAlt));


                if (isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // Same routing as the error path, now with the remote settings in place.
                if (PrefsHelper.getInstance(AcilisActivity.this).getBoolean(PrefKeys.INTRO_SHOWN, false)) {
                    if (PrefsHelper.getInstance(AcilisActivity.this)
                            .getBoolean(PrefKeys.IS_PREMIUM, false)) {
                        Intent i = new Intent(AcilisActivity.this, GirisActivity.class);
                        startActivity(i);
                        finish();

                    } else {
                        Intent i = new Intent(AcilisActivity.this, PremiumActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    Intent i = new Intent(AcilisActivity.this, IntroActivity.class);
                    startActivity(i);
                    finish();
                }

            }
        };
        // A single-value listener is removed after its one callback, so the remote node is read
        // once per launch.
        resultsReference.addListenerForSingleValueEvent(resultListener);


    }

    /**
     * Open next screen.
     */
    private void openNextScreen() {
        // The visible progress bar marks that no remote result has navigated yet; both result
        // paths hide it, and they skip navigating once this timeout has finished the screen.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            PrefsHelper.getInstance(AcilisActivity.this).putInt(PrefKeys.CLOSE_TIME_MILLIS, 3500);
            PrefsHelper.getInstance(AcilisActivity.this).putBoolean(PrefKeys.TWO_PACKAGE_ENABLED, true);
            // Unlike the result paths, this fallback sends a user who has seen the intro to
            // PremiumActivity without checking IS_PREMIUM.
            if (PrefsHelper.getInstance(AcilisActivity.this).getBoolean(PrefKeys.INTRO_SHOWN, false)) {
                Intent i = new Intent(AcilisActivity.this, PremiumActivity.class);
                startActivity(i);
                finish();
            } else {
                Intent i = new Intent(AcilisActivity.this, IntroActivity.class);
                startActivity(i);
                finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());

        setContentView(R.layout.activity_acilis);


        // The view must be found before the delayed tasks run, since both read or change its
        // visibility.
        progressBar = findViewById(R.id.proSplashProg);
        firebaseDatabase = FirebaseDatabase.getInstance();
        analytics = FirebaseAnalytics.getInstance(AcilisActivity.this);
        resultsReference = firebaseDatabase.getReference("results");

        AcilisActivity activity = this;

        // The read starts 1700 ms after creation and the fallback fires at 4500 ms, so a remote
        // answer has about 2800 ms to arrive before the defaults win.
        handler.postDelayed(activity::fetchRemoteResults, 1700);
        handler.postDelayed(activity::openNextScreen, 4500);
        // The check runs after both tasks are queued, which is why it must remove them before
        // finishing.
        if (ReportForApp.isVpnConnected()) {
            // Drop the pending navigation so the closed screen does not move on
            handler.removeCallbacksAndMessages(null);
            Toast.makeText(this, getString(R.string.vpn_close), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // A screen left before the delayed tasks ran must not fetch or move on.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
