/*
 * Shows the premium offer from values stored in preferences: an optional offer text, an optional
 * alternative text, a second package button shown only when two packages are enabled, and a close
 * button revealed after a stored delay. Each package button starts a purchase of its product id
 * through a PurchaseHelper obtained from MainActivity. Closing finishes the activity, and opens
 * GirisActivity first unless MainActivity started this one.
 */
package com.evbevo.reportforplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevo.reportforplus.R;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

import billing.PurchaseHelper;

/**
 * The premium offer: the texts that the splash stored, one package or two, and the close control
 * once the stored close time has passed.
 */
public class PremiumActivity extends AppCompatActivity {
    /** Set by MainActivity, so that closing goes back to it. */
    public static final String EXTRA_FROM_MAIN = "from_main";

    private PurchaseHelper billingManager;
    /**
     * Created on the main thread in the field initializer, so the delayed reveal runs there.
     * onDestroy removes its callbacks so the reveal never touches a destroyed view.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        billingManager = MainActivity.createPurchaseHelper(this);
        PrefsHelper prefs = PrefsHelper.getInstance(this);

        TextView offerText = findViewById(R.id.premiumText);
        TextView altText = findViewById(R.id.premiumAltText);
        if (prefs.getBoolean(PrefKeys.SHOW_P_TEXT, false)) {
            offerText.setText(prefs.getString(PrefKeys.BUTTON_TEXT));
            offerText.setVisibility(View.VISIBLE);
        }
        if (prefs.getBoolean(PrefKeys.SHOW_TEXT_ALT, false)) {
            altText.setText(prefs.getString(PrefKeys.ALT_BUTTON_TEXT));
            altText.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.premiumFirst).setOnClickListener(v -> billingManager.purchase(this, PrefKeys.FIRST_PRODUCT_ID));
        View second = findViewById(R.id.premiumSecond);
        // The listener is set even while the button is hidden; users can reach it only once
        // TWO_PACKAGE_ENABLED makes it visible.
        second.setOnClickListener(v -> billingManager.purchase(this, PrefKeys.SECOND_PRODUCT_ID));
        if (prefs.getBoolean(PrefKeys.TWO_PACKAGE_ENABLED, false)) {
            second.setVisibility(View.VISIBLE);
        }

        View close = findViewById(R.id.premiumClose);
        close.setOnClickListener(v -> onCloseClick());
        // The delay is read in milliseconds. Zero or a negative value shows the close control on
        // the next pass of the message loop.
        handler.postDelayed(() -> close.setVisibility(View.VISIBLE), prefs.getInt(PrefKeys.CLOSE_TIME_MILLIS));
    }

    private void onCloseClick() {
        // Without the extra, nothing sits beneath this activity, so sign-in is opened before
        // finishing.
        if (!getIntent().getBooleanExtra(EXTRA_FROM_MAIN, false)) {
            startActivity(new Intent(this, GirisActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
