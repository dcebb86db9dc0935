/*
 * Exercises the question bank under Robolectric by starting services through intents and letting
 * AppRunner.settle run the app until a condition holds. The condition is read from the database
 * file, the preferences or ApplicationData statics, and Backend records each request body so the
 * tests can inspect what was sent. Every test starts with a signed-in user, no visible screen and
 * no cached QuestionDatabase instance. tearDown clears the same statics plus the secrets and lists
 * the tests set, so one test's bank, keys or lists never reach the next. Loads go through an
 * anonymous QuestionsManager with empty callbacks, so results are read only from its return value.
 */
package qualatix.com.quiz360.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.game.PreferenceHelper;
import app.questions.QuestionDatabase;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.model.QuestionMetadata;
import standin.Backend;

/**
 * The question bank: the bundled asset, the server's updates and fixes, the clean-up alarm and the
 * asked counts, through the services and QuestionsManager against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankTest {

    private AppRunner runner;
    private Context app;
    private PreferenceHelper prefs;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null).signedIn("Quinn Bank");
        app = runner.app;
        prefs = new PreferenceHelper(app);
        // An empty visibleActivity means no screen is in front; the fix and clean-up runs below
        // behave differently when a name is set.
        ApplicationData.visibleActivity = "";
        // Drops any helper left by an earlier test before this one touches the bank.
        forgetBank();
    }

    @After
    public void tearDown() throws Exception {
        forgetBank();
        ApplicationData.visibleActivity = "";
        ApplicationData.answeredQuestions = null;
        ApplicationData.metadataList = null;
        ApplicationData.questionSecret = ApplicationData.answer1Secret = ApplicationData.answer2Secret = "";
        ApplicationData.answer3Secret = ApplicationData.answer4Secret = "";
    }

    /**
     * The database helper is a process-wide singleton; here each test is a new process for it, so
     * it must not keep the application (files, prefs) or the open handle of another test.
     */
    private static void forgetBank() throws Exception {
        // Reflection reaches the private static field named instance, so renaming that field
        // breaks every test here with NoSuchFieldException.
        Field instance = QuestionDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        QuestionDatabase db = (QuestionDatabase) instance.get(null);
        if (db != null) {
            // Closing first releases the open SQLite handle, so no stale connection stays on the
            // file.
            db.close();
        }
        // With the field nulled, getInstance has no cached helper from another test to hand back.
        instance.set(null, null);
    }

    private void settleUntil(BooleanSupplier done) {
        // Polls done up to 100 times with runner.settle(100) between checks, then settles once
        // more so work that follows the condition also runs, for at most 101 settle calls. It
        // never fails on its own; a condition that was never met shows up in the caller's asserts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            runner.settle(100);
        }
        runner.settle(100);
    }

    private List<QuestionData> load(String ids) {
        // Both callbacks stay empty because loadQuestionsByIds returns its list directly; ids is a
        // comma-separated list such as "500001,500004".
        return new QuestionsManager() {
            @Override
            public void onDatabaseError() {
            }

            @Override
            public void onLoadFinished() {
            }
        }.loadQuestionsByIds(app, ids);
    }

    private QuestionData loadOne(int id) {
        List<QuestionData> list = load(String.valueOf(id));
        // Exactly one row per id is expected, so a missing or duplicated id fails here before any
        // field is read.
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** Looks at the file through a connection of its own, so the app's shared handle stays as it is. */
    private boolean stored(int id) {
        // Returning false while the file is absent keeps openDatabase from throwing on a missing
        // file.
        if (!app.getDatabasePath("questions.jpg").exists()) {
            return false;
        }
        SQLiteDatabase side = SQLiteDatabase.openDatabase(app.getDatabasePath("questions.jpg").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // count(*) always yields exactly one row, so moveToFirst never lands on an empty cursor;
        // only the English table is checked.
        try (Cursor c = side.rawQuery("select count(*) from questions_en_360 where id=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0) == 1;
        } finally {
            // Closed in finally, so a failed query does not leave a second connection open beside
            // the app's.
            side.close();
        }
    }

    private boolean hasTable(SQLiteDatabase db, String table) {
        // sqlite_master lists every table, so this checks for existence without querying the table
        // itself, which would throw once the table was dropped.
        try (Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[]{table})) {
            c.moveToFirst();
            return c.getInt(0) == 1;
        }
    }

    @Test
    public void updateServiceBringsABackendQuestionIntoTheGameLoads() {
        app.startService(new Intent(app, UpdateQuestionsService.class));
        // The update runs asynchronously, so the test waits for row 500001 to appear in the file
        // rather than for the service to stop.
        settleUntil(() -> stored(500001));

        // the request tells the server what the bundled bank already holds
        JsonObject request = Backend.get().received("GetQuestionsUpdate").get(0).getAsJsonObject();
        assertEquals("en", request.get("lang").getAsString());
        assertEquals(126, request.get("lastID").getAsInt());
        assertEquals(1009, request.get("lastTrueFalseID").getAsInt());

        List<QuestionData> loaded = load("500001,500004");
        assertEquals(2, loaded.size());
        // The test does not rely on row order, so the metal question is picked out by id.
        QuestionData metal = loaded.get(0).getId() == 500001 ? loaded.get(0) : loaded.get(1);
        assertEquals("Which metal is a liquid at room temperature", metal.getQuestion());
        assertEquals("Mercury", metal.getAnswer1());
        assertEquals(2, metal.getLevel());
        assertEquals("Science", metal.getCategory());
        // no screen was resumed, so no fix run followed the update
        assertTrue(Backend.get().received("GetQuestionsFix").isEmpty());

        // the game then asks the server for the links of the questions it played
        ApplicationData.answeredQuestions = new ArrayList<>(loaded);
        ApplicationData.metadataList = null;
        app.startService(new Intent(app, GetQuestionsMetadata.class));
        settleUntil(() -> ApplicationData.metadataList != null);
        assertNotNull(ApplicationData.metadataList);
        boolean found = false;
        for (QuestionMetadata m : ApplicationData.metadataList) {
            // |= keeps found true once any entry matches, so neither entry order nor extra entries
            // matter.
            found |= m.id == 500001 && "Mercury (element)".equals(m.wikilink);
        }
        assertTrue(found);
    }

    @Test
    public void fixesRewriteTheirOwnRowsOnceAndUpdatesComeFixed() throws Exception {
        // a user signed in through Login, in MainSlidingTabs.refreshQuestions' order: the fix run at the first
        // refresh, before any update
        ApplicationData.visibleActivity = "MainSlidingTabs";
        // The stored last fix id makes the fix request ask only for later fixes; the run counts as
        // done once the stored value reaches 10059.
        prefs.putInt("en_last_fix", 10056);
        // the bank the main screen has opened by then
        QuestionDatabase.getInstance(app).initialize();
        app.startService(new Intent(app, FixQuestionsService.class));
        settleUntil(() -> prefs.getInt("en_last_fix") == 10059);
        assertEquals("How many players of one volleyball team are on the court at a time", loadOne(8).getQuestion());
        assertEquals("How many players does a football (soccer) team have on the field", loadOne(1).getQuestion());

        // the later update brings the rows those fixes were for as they stand now; the fix run after it asks only
        // for fixes after the last one applied
        app.startService(new Intent(app, UpdateQuestionsService.class));
        // Two GetQuestionsFix requests mean a second fix run followed the update; waiting for that
        // covers the update too.
        settleUntil(() -> Backend.get().received("GetQuestionsFix").size() == 2);
        assertEquals("Which metal is a liquid at room temperature", loadOne(500001).getQuestion());
        assertEquals("Which large string instrument with pedals is played by plucking", loadOne(500003).getQuestion());
        assertEquals("Which country has the most natural lakes", loadOne(500002).getQuestion());
        // The second fix request must carry 10059, the id stored after the first run, so no fix is
        // asked for twice.
        assertEquals(10059, Backend.get().received("GetQuestionsFix").get(1).getAsJsonObject().get("lastID").getAsInt());
        assertEquals(10059, prefs.getInt("en_last_fix"));
    }

    @Test
    public void cleanUpWaitsWhileAScreenIsOpenThenKeepsOnlyTheUsersLanguage() throws Exception {
        // With Italian as the user's language, only questions_it_360 should survive the clean-up.
        prefs.putString("lang", "it");
        QuestionDatabase db = QuestionDatabase.getInstance(app);
        db.initialize();
        // Closed before the service runs, so the service opens the file through its own handle.
        db.close();

        ApplicationData.visibleActivity = "GamePlay";
        app.startService(new Intent(app, CleanDBService.class));
        runner.settle(100);
        // With GamePlay in front, the only effect expected is a scheduled alarm: db_clean stays
        // false and the English table is still present.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertFalse(prefs.getBoolean("db_clean", false));
        assertTrue(hasTable(db.openReadOnlyDatabase(), "questions_en_360"));
        db.close();

        ApplicationData.visibleActivity = "";
        // With no screen visible, this second start does the clean-up at once.
        app.startService(new Intent(app, CleanDBService.class));
        runner.settle(100);
        assertTrue(prefs.getBoolean("db_clean", false));
        SQLiteDatabase sql = db.openReadOnlyDatabase();
        assertTrue(hasTable(sql, "questions_it_360"));
        assertFalse(hasTable(sql, "questions_en_360"));
        assertFalse(hasTable(sql, "questions_he_360"));
    }

    @Test
    public void onlyRowsThatLookEncryptedAreDecrypted() throws Exception {
        // made-up keys for this test in place of the native ones
        ApplicationData.questionSecret = "QUESTIONKEY00001";
        ApplicationData.answer1Secret = "ANSWERKEY0000001";
        ApplicationData.answer2Secret = "ANSWERKEY0000002";
        ApplicationData.answer3Secret = "ANSWERKEY0000003";
        ApplicationData.answer4Secret = "ANSWERKEY0000004";
        QuestionDatabase db = QuestionDatabase.getInstance(app);
        db.initialize();
        ContentValues row = new ContentValues();
        row.put("id", 900001);
        row.put("question", encrypt("questionkey00001", "Which gas do plants take in?"));
        row.put("ans1", encrypt("answerkey0000001", "Carbon dioxide"));
        row.put("ans2", encrypt("answerkey0000002", "Oxygen"));
        row.put("ans3", encrypt("answerkey0000003", "Nitrogen"));
        row.put("ans4", encrypt("answerkey0000004", "Helium"));
        row.put("level", 1);
        row.put("category", "Science");
        row.put("target", "all");
        // insertOrThrow fails the test at once if id 900001 already exists, instead of leaving the
        // old row in place.
        db.openReadWriteDatabase().insertOrThrow("questions_en_360", null, row);

        QuestionData encrypted = loadOne(900001);
        assertEquals("Which gas do plants take in?", encrypted.getQuestion());
        assertEquals("Carbon dioxide", encrypted.getAnswer1());
        assertEquals("Helium", encrypted.getAnswer4());

        // Row 2 comes plain from the bundled asset and must come back unchanged, because values
        // that do not look encrypted are left alone.
        QuestionData plain = loadOne(2);
        assertEquals("In which sport is a shuttlecock used", plain.getQuestion());
        assertEquals("Badminton", plain.getAnswer1());
        assertEquals("Volleyball", plain.getAnswer4());
    }

    private static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The IV must be the one the loader decrypts with; a different IV would garble the first
        // 16 bytes of every value.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("pP5$fdc@#ddc980!".getBytes(StandardCharsets.UTF_8)));
        // Base64 text is what goes into the row, so the loader must decode it before decrypting.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void askedCountsAreWrittenToTheBank() throws Exception {
        QuestionDatabase db = QuestionDatabase.getInstance(app);
        db.initialize();
        SQLiteDatabase sql = db.openReadWriteDatabase();
        // Row 1 gets 3 and row 2 gets 1, making 3 the highest count of their level before the fix.
        sql.execSQL("update questions_en_360 set asked_count = ? where id = ?", new Object[]{3, 1});
        sql.execSQL("update questions_en_360 set asked_count = ? where id = ?", new Object[]{1, 2});
        db.close();

        // the one-time fix at sign-in: every other row of a level comes to one below its most asked
        QuestionsManager.decrementAskedCounts(app);
        assertEquals(3, loadOne(1).getAskedCount());
        assertEquals(2, loadOne(2).getAskedCount());
        assertEquals(2, loadOne(11).getAskedCount());
        assertEquals(0, loadOne(4).getAskedCount());

        // a question shown in a game counts once more, whatever handle is open by then
        QuestionData shown = loadOne(4);
        // Closing the helper first checks that incrementAskedCount opens whatever handle it needs
        // on its own.
        db.close();
        // The current count, 0, is passed in, and the stored 1 shows the write is that count plus
        // one.
        QuestionsManager.incrementAskedCount(shown.getAskedCount(), shown.getId(), app);
        assertEquals(1, loadOne(4).getAskedCount());
    }
}
