/*
 * Manages one on-device SQLite question database whose contents come from copying a bundled asset
 * file into the app's databases directory. getInstance hands out one shared helper. initialize
 * either opens the existing file through the helper, or has the helper create it and then
 * overwrites it with the asset copy. The read-only and read-write open methods share one cached
 * connection, and close() releases it. resetDatabase and onUpgrade delete the file and copy it
 * again, while dropLocalizedTables removes the per-language question tables other than the
 * selected one.
 */
package app.questions;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.game.PreferenceHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

import qualatix.com.quiz360.bll.ApplicationData;

public class QuestionDatabase extends SQLiteOpenHelper {

    /**
     * The file name used by the helper and by every hand-built path, while the copy source is the
     * asset "questions.db3".
     */
    private static String databaseName = "questions.jpg";
    private final Context context;
    /**
     * When the version stored in the file differs from this value, the helper calls onUpgrade.
     */
    public static int databaseVersion = 30;
    /**
     * One connection shared by both open methods and closed in close(), so whichever open method
     * ran last decides its mode.
     */
    private SQLiteDatabase database;
    private static QuestionDatabase instance;

    private QuestionDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    /**
     * Holds the application context rather than the caller's, so the shared instance does not keep
     * an Activity alive.
     */
    public static QuestionDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new QuestionDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private boolean databaseExists() {
        boolean exists = false;
        try {
            // The path is built by swapping "files" for "databases" in the files directory, so
            // ".../files" becomes ".../databases/questions.jpg".
            String path = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator + databaseName;
            File originalDb = new File(path);
            exists = originalDb.exists();
        } catch (SQLiteException e) {
            // Database doesnt exist
        }
        return exists;
    }

    private void copyDatabase() throws IOException {
        try {
            InputStream myInput = context.getAssets().open("questions.db3");
            String outFileName = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator + databaseName;
            OutputStream myOutput = new FileOutputStream(outFileName);
            // The copy runs in 1024-byte chunks until read returns no more bytes.
            byte[] buffer = new byte[1024];
            int length;

            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException io) {
            // Errors are recorded and not rethrown, so callers never get an IOException from this
            // method even though it declares one.
            FirebaseCrashlytics.getInstance().recordException(io);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Only the version is stamped here, because the tables come from the copied asset.
        db.setVersion(databaseVersion);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        // The file is copied again only when the old version is -1, and any other upgrade leaves
        // the file as it is.
        if (oldVersion == -1) {
            try {
                context.deleteDatabase(databaseName);
                copyDatabase();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    @TargetApi(16)
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is switched off on API 28 and above.
        if (Build.VERSION.SDK_INT > 27) {
            db.disableWriteAheadLogging();
        }
    }

    public void initialize() throws IOException {
        try {

            if (databaseExists()) {
                try {
                    // Opening the existing file lets the helper run its version check and
                    // onUpgrade.
                    getWritableDatabase();
                } catch (SQLiteException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // The helper creates the file and its databases directory first, so the
                // FileOutputStream in copyDatabase has a folder to write into and then overwrites
                // that empty file.
                getReadableDatabase();

                /**
                 * Copy the database from assets
                 */
                try {
                    copyDatabase();
                } catch (IOException io) {
                    FirebaseCrashlytics.getInstance().recordException(io);

                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public SQLiteDatabase openReadOnlyDatabase() throws SQLException {
        String path = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator + databaseName;
        // A cached connection is reused while it is open, and otherwise a new read-only one is
        // opened and cached.
        if (database == null) {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } else {
            if (database.isOpen())
                return database;
            else
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    public SQLiteDatabase openReadWriteDatabase() throws SQLException {
        String path = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator + databaseName;
        if (database == null) {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            if (database.isOpen()) {
                // A connection that is open but read-only is replaced by a newly opened read-write
                // one.
                if (!database.isReadOnly())
                    return database;
                else
                    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            } else
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    public void resetDatabase() {
        try {
            context.deleteDatabase(databaseName);
            // The file must be deleted before the copy, and the "db_clean" preference is set to
            // false only after the copy returns.
            copyDatabase();
            PreferenceHelper tPreferenceHelper = new PreferenceHelper(context);
            tPreferenceHelper.putBoolean("db_clean", false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public synchronized void close() {
        // The hand-opened connection is closed as well as the helper's own connection.
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Drops the table "questions_<code>_360" for each of the 13 listed codes except the stored
     * "lang". For example, with "fr" selected, 12 tables are dropped and questions_fr_360 stays;
     * if the stored value matches no code, all 13 are dropped.
     */
    public void dropLocalizedTables(SQLiteDatabase db) {
        try {
            ApplicationData.isRefreshing = true;
            PreferenceHelper tPreferenceHelper = new PreferenceHelper(this.context);
            String currentSelectedLanguage = tPreferenceHelper.getString("lang");
            ArrayList<String> mLangCodesList = new ArrayList<String>();
            mLangCodesList.add("en");
            mLangCodesList.add("he");
            mLangCodesList.add("it");
            mLangCodesList.add("es");
            mLangCodesList.add("de");
            mLangCodesList.add("fr");
            mLangCodesList.add("ru");
            mLangCodesList.add("pt");
            mLangCodesList.add("ja");
            mLangCodesList.add("hi");
            mLangCodesList.add("ko");
            mLangCodesList.add("nl");
            mLangCodesList.add("sv");

            // Keep only the tables of the selected language
            mLangCodesList.remove(currentSelectedLanguage);
            mLangCodesList.trimToSize();
            for (int i = 0; i < mLangCodesList.size(); i++) {
                // Empty or null codes are skipped, and DROP TABLE IF EXISTS makes a table that is
                // already gone harmless.
                if (mLangCodesList.get(i) != null && !mLangCodesList.get(i).equals(""))
                    db.execSQL("DROP TABLE IF EXISTS 'questions_" + mLangCodesList.get(i) + "_360';");
            }
            ApplicationData.isRefreshing = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
