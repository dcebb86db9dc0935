/*
 * Drops the question database's localized tables once no activity is visible, and otherwise
 * reschedules itself. A successful drop sets db_clean to true, and exceptions are reported to
 * Crashlytics.
 */
package qualatix.com.quiz360.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.game.PreferenceHelper;

import app.questions.QuestionDatabase;

import java.sql.SQLException;

import qualatix.com.quiz360.bll.ApplicationData;

/**
 * While ApplicationData.visibleActivity is set, the run is postponed by two hours each time. Only when
 * it is null or empty are the localized tables dropped.
 */
public class CleanDBService extends IntentService {

    PreferenceHelper preferences;
    public CleanDBService() {
        super("CleanDBService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = new PreferenceHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            try {
                String visibleActivity = ApplicationData.visibleActivity;
                if(visibleActivity != null && !visibleActivity.isEmpty()) {
                    //start the intent in 2 hours again
                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    // Request code 0 with the same intent yields the same PendingIntent each time,
                    // so AlarmManager replaces a pending alarm rather than adding a second one.
                    // The delay 1000 * 60 * 120 comes to 7,200,000 ms.
                    PendingIntent pending = PendingIntent.getService(
                            this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // schedule to run again in 2 hours
                    alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 120, pending);
                } else {
                    // A read-write database is opened and passed straight to dropLocalizedTables.
                    QuestionDatabase qdb = QuestionDatabase.getInstance(this);
                    qdb.dropLocalizedTables(qdb.openReadWriteDatabase());
                    // The flag is written only after the drop returns; any exception skips it and
                    // leaves db_clean as it was.
                    preferences.putBoolean("db_clean", true);
                }
            } catch (SQLException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
