/*
 * Routes by the stored session id. A non-empty id opens MainActivity and finishes this activity
 * before any layout is set, so pressing back does not return here. Otherwise the sign-in layout's
 * button opens WebViewActivity and leaves this activity on the back stack.
 */
package com.evbevo.reportforplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evbevo.reportforplus.R;

import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

/**
 * Sign-in: a stored session goes straight to the report, otherwise the sign-in page opens.
 */
public class GirisActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PrefsHelper.getInstance(this).getString(PrefKeys.sessionId).isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_giris);
        findViewById(R.id.girisLogin).setOnClickListener(v -> startActivity(new Intent(this, WebViewActivity.class)));
    }
}
