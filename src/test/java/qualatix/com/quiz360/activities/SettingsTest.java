/*
 * Drives the settings screen under Robolectric against an in-process Backend and checks each
 * change where it lands: in the shared preferences, which every test reads through one
 * PreferenceHelper; in the Backend's record for the signed-in user; and in the next game or
 * question load. setUp signs a user in first and seeds the profile values the screens read. Time
 * only moves when a test calls advance, which idles the main looper's clock and then calls
 * runner.settle(0), or when it calls runner.until to wait on a condition.
 * ApplicationData.answeredQuestions is static, so tests reset it and read it to tell when a
 * question load has run.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * Settings: the language change that rebuilds the main screen and brings that language's questions, the
 * time limit the next game counts down, the switches the stand-in is told of, Facebook connect and logout; then the
 * category limit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    /**
     * The Backend's record for the signed-in user, looked up by the stored app token, so it can
     * only be fetched after signedIn has stored that token; tests read the fields that the app's
     * calls update on it.
     */
    private Backend.User user;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null);
        // Reset because the field is static and outlives each test; otherwise the first test's
        // wait for a non-empty list could pass at once on a leftover list.
        ApplicationData.answeredQuestions = null;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        user = Backend.get().userByToken(prefs.getString("app_token"));
        prefs.putString("user_photo", "av105");
        prefs.putInt("user_level", 1);
        prefs.putInt("user_stage", 1);
        prefs.putInt("user_score", 100);
        prefs.putInt("time_limit", 60);
        prefs.putInt("launch_count", 1);
    }

    @After
    public void tearDown() {
        // The Facebook test account is static; clearing it stops a later test's Facebook click
        // from signing in with this one.
        LoginManager.setTestAccount(null, null, null);
    }

    @Test
    public void changingTheLanguageRebuildsTheMainScreenAndTheNextGameAsksThatLanguage() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        // Waits until the main screen has loaded its first questions before settings are opened.
        runner.until(() -> ApplicationData.answeredQuestions != null && !ApplicationData.answeredQuestions.isEmpty());
        main.getSupportActionBar().getCustomView().findViewById(R.id.settingsButton).performClick();
        advance(200);
        SettingsActivity settings = (SettingsActivity) runner.current();
        Spinner languages = settings.findViewById(R.id.languageSpinner);
        // English is the starting selection, so selecting position 3 below is a real change that
        // fires the spinner's listener.
        assertEquals(settings.getString(R.string.english), languages.getSelectedItem());

        // Position 3 of the language list maps to the code "es", as the next assertion checks;
        // reordering the spinner entries breaks this test.
        languages.setSelection(3);
        advance(200);
        assertEquals("es", prefs.getString("lang"));
        // The main screen was rebuilt, and the stand-in learns the new language.
        runner.until(() -> prefs.getBoolean("server_update_lang", false));
        // received lists the request bodies the Backend got for an operation, in order; the first
        // UpdateLang carries the new language code.
        assertEquals("es", Backend.get().received("UpdateLang").get(0).getAsJsonObject().get("lang").getAsString());
        assertEquals("es", user.lang);

        // The next classic game asks Spanish questions from the bundled database.
        runner.until(() -> ApplicationData.answeredQuestions != null && !ApplicationData.answeredQuestions.isEmpty()
                && isSpanish(ApplicationData.answeredQuestions.get(0)));
        runner.launch(GamePlay.class, new Intent(runner.app, GamePlay.class));
        // Advances 7 s of looper time before the test reads the game's current question.
        advance(7000);
        GamePlay game = (GamePlay) runner.current();
        assertTrue(isSpanish(game.currentQuestion));
    }

    @Test
    public void theTimeLimitAndSwitchesAreKeptAndSent() {
        SettingsActivity settings = runner.launch(SettingsActivity.class, new Intent());
        // Read before the click because the starting value isn't seeded in setUp; the test only
        // requires that one click inverts it.
        boolean sounds = prefs.getBoolean("sounds", false);
        settings.findViewById(R.id.timer240).performClick();
        settings.findViewById(R.id.soundButton).performClick();
        settings.findViewById(R.id.randomGameButton).performClick();
        settings.findViewById(R.id.notificationsButton).performClick();
        // The time limit is stored on click with no delay, unlike the switches, which reach the
        // Backend later.
        assertEquals(240, prefs.getInt("time_limit"));
        assertEquals(!sounds, prefs.getBoolean("sounds", false));
        // The switches reach the stand-in 2 s after the change.
        advance(2100);
        // Both settings objects stay null until the update calls arrive, so this waits for them
        // rather than relying on the 2100 ms alone.
        runner.until(() -> user.randomGameSettings != null && user.notificationSettings != null);
        assertFalse(user.randomGameSettings.get("isEnabled").getAsBoolean());
        assertFalse(user.notificationSettings.get("isEnabled").getAsBoolean());
        // The default passed here is true, so the assertion also fails if the key was never
        // written.
        assertFalse(prefs.getBoolean("retry_mp_random_update", true));

        // The next game counts down from the chosen limit.
        GamePlay game = runner.launch(GamePlay.class, new Intent(runner.app, GamePlay.class));
        assertEquals(240, game.timeLimit);
        // timeLeft is in milliseconds: 240 s is 240000, and the lower bound of 230000 allows up to
        // 10 s to be counted down before the read.
        assertTrue(game.timeLeft > 230_000L && game.timeLeft <= 240_000L);
    }

    @Test
    public void aGuestConnectsFacebookAndLogsOut() {
        // Provider 1 is what a guest sign-in stores, so the Facebook button acts on a guest
        // account here.
        prefs.putInt("login_provider", 1);
        // The Facebook login is answered from this static test account: id, name and token.
        LoginManager.setTestAccount("4711", "Ada Quiz", "fb-token-4711");
        SettingsActivity settings = runner.launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.facebook_login).performClick();
        runner.until(() -> prefs.getInt("login_provider") == 2);
        assertEquals("2", user.provider);
        assertEquals("fb-token-4711", user.providerToken);
        // The app still holds the token of the record fetched in setUp, so connecting updated that
        // same account.
        assertEquals(user.token, prefs.getString("app_token"));

        settings.findViewById(R.id.logoutButton).performClick();
        // Logout asks for confirmation first; the latest dialog shown is that prompt, and only its
        // positive button goes on.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(100);
        assertTrue(prefs.getString("app_token").isEmpty());
        assertTrue(prefs.getString("user_name").isEmpty());
        assertTrue(runner.current() instanceof Login);
    }

    @Test
    public void atMostFiveCategoriesCanBeSwitchedOff() {
        SettingsActivity settings = runner.launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.categoriesButton).performClick();
        advance(100);
        Activity categories = runner.current();
        assertTrue(categories instanceof CategoriesSelection);
        RecyclerView list = categories.findViewById(R.id.categoriesRecyclerView);
        // Switches positions 0 to 4 off one by one; each change is stored in the categories
        // preference at once, since switchedOff reads it straight after.
        for (int i = 0; i < 5; i++) {
            categorySwitch(list, i).setChecked(false);
        }
        assertEquals(5, switchedOff());
        // A sixth is refused, and refused again on a second try.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Fetched again on each try because the holder comes from scrolling and rebinding, not
            // from a kept reference.
            Switch sixth = categorySwitch(list, 5);
            sixth.setChecked(false);
            // The refusal puts the switch back on, so both the view and the stored count must be
            // unchanged.
            assertTrue(sixth.isChecked());
            assertEquals(5, switchedOff());
        }
        // The snackbar tells the rule.
        assertTrue(AppRunner.visibleText(categories).contains("At most five categories can be off"));
        // Switching one back on frees a place.
        categorySwitch(list, 0).setChecked(true);
        // After position 0 went back on the count was 4, so the sixth may now go off and the count
        // returns to 5.
        categorySwitch(list, 5).setChecked(false);
        assertEquals(5, switchedOff());

        // The next game's questions leave out the categories switched off.
        new QuestionsManager() {
            @Override
            public void onDatabaseError() {
            }

            @Override
            public void onLoadFinished() {
            }
        }.loadCategoryQuestions(runner.app, "general", 1);
        assertFalse(ApplicationData.answeredQuestions.isEmpty());
        // Positions 1 to 5 are off at this point, since 0 was switched back on; these names must
        // be the categories shown at those positions.
        List<String> off = Arrays.asList("Science", "History", "Sport", "Music", "Art");
        for (QuestionData q : ApplicationData.answeredQuestions) {
            // The category is the failure message, so a failing run names the category that
            // slipped through.
            assertFalse(q.getCategory(), off.contains(q.getCategory()));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Switch categorySwitch(RecyclerView list, int position) {
        // scrollToPosition only requests a layout; idling the main looper runs it, so a holder
        // exists for the position before it is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.categorySwitch);
    }

    @SuppressWarnings("unchecked")
    private int switchedOff() {
        // Parses the stored JSON object of category to on-flag; Gson gives Boolean values for JSON
        // true and false, so {"a":true,"b":false} counts 1 off.
        Map<String, Boolean> map = new Gson().fromJson(prefs.getString("categories"), Map.class);
        int off = 0;
        for (Boolean on : map.values()) {
            off += on ? 0 : 1;
        }
        return off;
    }

    private boolean isSpanish(QuestionData question) {
        // Opens the question database read-only and compares the question's text with the Spanish
        // table's text for the same id; simpleQueryForString throws when that id has no row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(runner.app.getDatabasePath("questions.jpg").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             SQLiteStatement spanish = db.compileStatement("select question from questions_es_360 where id = ?")) {
            spanish.bindLong(1, question.getId());
            return question.getQuestion().equals(spanish.simpleQueryForString());
        }
    }

    private void advance(long millis) {
        // Runs the main looper's tasks due within the given span, then lets the runner settle with
        // no further time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
