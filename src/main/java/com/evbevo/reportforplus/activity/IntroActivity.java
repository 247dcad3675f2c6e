package com.evbevo.reportforplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evbevo.reportforplus.R;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

/**
 * The intro, shown once: continuing marks it shown and goes on as the splash does for a user who
 * has seen it.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.introContinue).setOnClickListener(v -> onContinueClick());
    }

    private void onContinueClick() {
        // The flag is stored before leaving, so the intro is not offered again, whichever screen
        // comes next.
        PrefsHelper.getInstance(this).putBoolean(PrefKeys.INTRO_SHOWN, true);
        // Premium users go straight to sign-in. Everyone else sees the offer first, and closing it
        // also leads to sign-in.
        if (PrefsHelper.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
            startActivity(new Intent(this, GirisActivity.class));
        } else {
            startActivity(new Intent(this, PremiumActivity.class));
        }
        finish();
    }
}
