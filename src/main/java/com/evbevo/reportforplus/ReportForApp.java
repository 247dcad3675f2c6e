/*
 * Sets up the app process in onCreate: the context and service initializers run, push messaging
 * starts with a fixed app id, and a database helper prepares and opens the SQLite database. The
 * writable handle is kept in the static database field. The static helpers can be called from
 * anywhere, but deleteOwnerData works only after onCreate has filled that field; encodeBase64 and
 * isVpnConnected need no state.
 */
package com.evbevo.reportforplus;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import services.ServiceInitializer;

import com.onesignal.OneSignal;

import app.reportui.ReportDatabaseHelper;
import app.reportui.PrefKeys;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import startup.ContextInitializer;

public class ReportForApp extends Application {

    /**
     * The app's writable database.
     */
    public static SQLiteDatabase database;

    /**
     * Encode base 64 string.
     *
     * @param data the data
     * @return the string
     */
    public static String encodeBase64(String data)
    {
        // The UTF-8 bytes are encoded with Base64.DEFAULT, which wraps long output and ends the
        // result with a newline, so "ab" gives "YWI=" followed by a line break; null data throws.
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Delete owner data.
     *
     * @param owner_id the owner id
     */
    public static void deleteOwnerData(String owner_id)
    {
        // Each table is cleared in its own statement with no surrounding transaction, so an
        // exception partway leaves the earlier tables already emptied; the accounts table is
        // matched on user_id instead of owner_id.
        database.execSQL("DELETE FROM posts WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM likers WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM stories WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM accounts WHERE user_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM visitors WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM blockers WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM followers WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM followings WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM lost_earned WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM story_viewers WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM first_followers WHERE owner_id=?", new Object[]{owner_id});
        database.execSQL("DELETE FROM first_followings WHERE owner_id=?", new Object[]{owner_id});
    }

    /**
     * Is vpn connected boolean.
     *
     * @return the boolean
     */
    public static boolean isVpnConnected() {
        try {
            String iface = "";
            // iface keeps the last name seen on an interface that is up; a down interface leaves
            // that name in place, so it is tested again. The first name containing tun, ppp or
            // pptp returns true, for example tun0.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if ( iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            // A failure while listing the interfaces is logged and treated as no VPN.
            e1.printStackTrace();
        }

        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate() {
        super.onCreate();

        ContextInitializer.init(this);
        ServiceInitializer.init(this);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(PrefKeys.ONESIGNAL_APP_ID);

        ReportDatabaseHelper db = new ReportDatabaseHelper(this);
        // prepareDatabase runs before openDatabase, and the static field is assigned only after
        // both, so code that reads it before this point sees null.
        db.prepareDatabase();
        db.openDatabase();
        database = db.getWritableDatabase();
    }
}
