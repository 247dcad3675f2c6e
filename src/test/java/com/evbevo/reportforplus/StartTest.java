/*
 * Checks what starting the application leaves behind: the database copied under its expected name
 * with a lost_earned table, an open shared database handle, a ready Picasso instance, and a
 * Firebase app whose id matches the google_app_id resource.
 */
package com.evbevo.reportforplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared first so none of them carries state from an earlier test's
        // application into this one.
        AppTestSupport.resetSingletons();
    }

    @Test
    public void startRunsTheInitializersAndPublishesTheCopiedDatabase() {
        ReportForApp app = (ReportForApp) RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getDatabasePath("ReportSql.db").getPath()).exists());
        Cursor cursor = ReportForApp.database.rawQuery("SELECT name FROM sqlite_master WHERE name='lost_earned'", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertTrue(ReportForApp.database.isOpen());
        assertNotNull(Picasso.get());
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
    }
}
