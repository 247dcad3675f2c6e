/*
 * Copies a prebuilt SQLite file from the app's assets into the app's database location on first
 * use. prepareDatabase checks whether the file exists. If it does not, SQLiteOpenHelper creates
 * the directory and an empty database, which is then closed and overwritten with the asset's
 * bytes. onCreate does nothing, so the tables come only from the asset file.
 */
package app.reportui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReportDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static and shared by all instances. Each constructor overwrites it with
     * context.getDatabasePath for ReportSql.db.
     */
    private static String databasePath = "/otherdatas/otherdatas/com.evbevo.reportforplus/otherdatas/";
    private static final String databaseName = "ReportSql.db";
    private final Context context;

    public ReportDatabaseHelper(Context context) {
        // The version is 1, so onUpgrade runs only if this number is raised.
        super(context, databaseName, null, 1);
        this.context = context;
        databasePath = context.getDatabasePath(databaseName).toString();
    }

    private boolean databaseExists() {
        boolean databasePath_exist = false;
        try {
            File databaseFile = new File(databasePath);
            databasePath_exist = databaseFile.exists();
        } catch (SQLiteException e) {
        }
        return databasePath_exist;
    }

    private void copyDatabaseFromAssets() throws IOException {
        OutputStream databaseOutput = new FileOutputStream(databasePath);
        // The asset must have the same name as the database, ReportSql.db.
        InputStream databaseInput = context.getAssets().open(databaseName);
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copies in 1 KB chunks until read returns -1. For example, a 3000-byte asset takes three
        // writes of 1024, 1024 and 952 bytes.
        while ((bytesRead = databaseInput.read(buffer)) > 0) {
            databaseOutput.write(buffer, 0, bytesRead);
        }
        databaseInput.close();
        databaseOutput.flush();
        databaseOutput.close();
    }

    private void deleteDatabaseOnExit() {
        File databaseFile = new File(databasePath);
        if (databaseFile.exists()) {
            databaseFile.deleteOnExit();
        }
    }

    public void prepareDatabase() {
        databaseExists();
        if (!databaseExists()) {
            // Opening the database first creates the databases directory and an empty file, so the
            // FileOutputStream has a directory to write into.
            this.getReadableDatabase();
            try {
                // Closing releases the helper's connection before the file underneath it is
                // overwritten.
                this.close();
                copyDatabaseFromAssets();
            } catch (IOException e) {
                // The IOException is turned into an Error, which catch (Exception) blocks do not
                // catch.
                throw new Error("Error copying database");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Schedules the file for deletion at VM exit rather than deleting it now, so the
            // current session keeps its open file.
            deleteDatabaseOnExit();
        }
    }

    public void openDatabase() {
        // Opens read-write and closes at once. It throws SQLiteException if the file at
        // databasePath cannot be opened.
        SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE).close();
    }
}
