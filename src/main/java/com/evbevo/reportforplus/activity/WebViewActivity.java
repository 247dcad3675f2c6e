/*
 * Loads the service's login page in a web view and reads the page's cookies each time a page
 * finishes loading. Only when both sessionid and ds_user_id are present does it store the four
 * session values in preferences, insert an accounts row if that user has none, and start
 * MainActivity in place of this activity. Pages reached earlier in the sign-in flow simply return.
 */
package com.evbevo.reportforplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evbevo.reportforplus.R;
import com.evbevo.reportforplus.ReportForApp;

import app.instagram.InstagramClient;
import app.reportui.PrefKeys;
import app.reportui.PrefsHelper;

/**
 * The service's sign-in page. When a page finishes with a session cookie, the session and the
 * account row are stored and the report opens.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onSignInPageFinished(url);
            }
        });
        webView.loadUrl(InstagramClient.baseUrl(this) + "/accounts/login/");
    }

    private void onSignInPageFinished(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        String sessionId = cookie(cookies, "sessionid");
        String userId = cookie(cookies, "ds_user_id");
        // Pages loaded before sign-in completes lack these cookies, so the method returns and
        // waits for the next finished page.
        if (sessionId.isEmpty() || userId.isEmpty()) {
            return;
        }
        PrefsHelper prefs = PrefsHelper.getInstance(this);
        prefs.putString(PrefKeys.sessionId, sessionId);
        prefs.putString(PrefKeys.csrToken, cookie(cookies, "csrftoken"));
        prefs.putString(PrefKeys.userId, userId);
        prefs.putString(PrefKeys.allToken, cookies);
        // The NOT EXISTS guard keeps a repeated sign-in of the same user from adding a second row.
        ReportForApp.database.execSQL("INSERT INTO accounts (user_id) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM accounts WHERE user_id=?)",
                new Object[]{userId, userId});
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** The value of one cookie in a Cookie header, or an empty string. */
    private static String cookie(String cookies, String name) {
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                // Splitting with limit 2 keeps any '=' inside the value. Example: " a=b=c" trims
                // to "a=b=c" and gives name a with value "b=c".
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return "";
    }
}
