package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.LevelThresholds;
import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;
import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * The classic game: the play button's level from the bundled questions.db3 through GamePlay to
 * GameOverActivity, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicGameTest {

    private static final int[] ANSWER_BUTTONS = {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4};

    private AppRunner runner;
    private PreferenceHelper prefs;
    private final List<QuestionData> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null);
        // Nor the questions loaded, nor the level table.
        ApplicationData.answeredQuestions = null;
        ApplicationData.questionStats = null;
        LevelThresholds.levels.clear();
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        // What Login stores for a new user.
        prefs.putInt("user_level", 1);
        prefs.putInt("user_stage", 1);
        prefs.putInt("user_score", 100);
        prefs.putInt("time_limit", 60);
        prefs.putBoolean("sounds", true);
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.remoteconfig.extra_life");
    }

    @Test
    public void playButtonPlaysALevelOfBundledQuestionsToAPassedStage() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        runner.until(() -> ApplicationData.answeredQuestions != null && ApplicationData.answeredQuestions.size() >= 10);
        main.findViewById(R.id.playButtonFrameLayout).performClick();
        runner.settle(0);
        GamePlay game = (GamePlay) runner.current();
        advance(7000);

        QuestionData first = game.currentQuestion;
        assertEquals(1, bundledRows(first.getId(), first.getQuestion()));
        assertEquals("1/10", text(game, R.id.question_number_tv));
        int answered = 0;
        while (runner.current() == game) {
            answer(game, true);
            answered++;
        }
        assertEquals(10, answered);

        GameOverActivity over = (GameOverActivity) runner.current();
        assertTrue(over.getIntent().getBooleanExtra("isSuccess", false));
        assertEquals(3, over.getIntent().getIntExtra("numOfLives", -1));
        advance(4000);
        assertEquals(over.getString(R.string.completed), header(over, R.id.headerTitle));
        advance(3000);
        // The asked questions are listed under the result header.
        assertEquals(11, ((RecyclerView) over.findViewById(R.id.questionsRecyclerView)).getAdapter().getItemCount());
        // A perfect stage: 10 right answers double to 200 points, plus 4 points a second left; stage 2 is next.
        long secondsLeft = over.getIntent().getLongExtra("timeLeft", 0) / 1000;
        assertEquals(100 + 200 + 4 * secondsLeft, prefs.getInt("user_score"));
        assertEquals(2, prefs.getInt("user_stage"));
        assertEquals(1, prefs.getInt("perfect_stage_count"));
        // 100 points crossed the 400 of level 2: the level-up popup.
        assertEquals(2, prefs.getInt("user_level"));
        assertNotNull(over.getSupportFragmentManager().findFragmentByTag("new_level_dialog"));
        // Continue (a tap on the header) brings the first question in as the top row. The list is laid out from the
        // bottom, so the row's Wikipedia summary, whenever it comes, makes it grow upwards.
        RecyclerView list = over.findViewById(R.id.questionsRecyclerView);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.questionsHeaderBg).performClick();
        advance(2000);
        runner.awaitCalls();
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());

        runner.until(() -> !Backend.get().scores().isEmpty());
        JsonObject score = Backend.get().scores().get(0);
        assertEquals(10, score.get("correctAnswers").getAsInt());
        assertEquals(1, score.get("stage").getAsInt());
        // The fragments counted the first question as asked in the database.
        assertEquals(1, askedCount(first.getId()));
    }

    @Test
    public void wrongAnswersCostLivesAndTheExtraLifeAddsOne() {
        GamePlay game = startGame();
        answer(game, false);
        assertEquals("2", text(game, R.id.lives_tv));
        answer(game, true);
        answer(game, false);
        answer(game, false);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(0, over.getIntent().getIntExtra("numOfLives", -1));
        assertEquals(1, over.getIntent().getIntExtra("correctAnswers", -1));
        assertEquals(4, over.getIntent().getIntExtra("questionNumberForDisplay", -1));
        advance(3000);
        assertEquals(over.getString(R.string.game_over), header(over, R.id.headerTitle));
        // A failed stage stays, counts a failure and sends no score.
        assertEquals(1, prefs.getInt("user_stage"));
        assertEquals(1, prefs.getInt("fail_count"));
        assertEquals(100, prefs.getInt("user_score"));

        System.setProperty("standin.remoteconfig.extra_life", "true");
        game = startGame();
        for (int i = 0; i < 3; i++) {
            answer(game, false);
        }
        assertTrue(runner.current() == game);
        answer(game, false);
        assertFalse(((GameOverActivity) runner.current()).getIntent().getBooleanExtra("isSuccess", true));
        assertTrue(Backend.get().scores().isEmpty());
    }

    @Test
    public void aLevelShortOfQuestionsEndsAsLostWhenTheyRunOut() {
        loadLevel();
        ApplicationData.answeredQuestions.subList(1, ApplicationData.answeredQuestions.size()).clear();
        GamePlay game = runner.launch(GamePlay.class, new Intent(runner.app, GamePlay.class));
        advance(7000);
        answer(game, true);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(1, over.getIntent().getIntExtra("correctAnswers", -1));
    }

    @Test
    public void runningOutOfTimeEndsTheGameAndOffersALongerLimit() {
        GamePlay game = startGame();
        answer(game, true);
        advance(60000);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(0, over.getIntent().getLongExtra("timeLeft", -1));
        advance(4000);
        assertEquals(over.getString(R.string.time_up), header(over, R.id.headerTitle));
        advance(3000);

        // After a timeout early in the stage the time-limit popup opens once.
        assertEquals(View.VISIBLE, over.findViewById(R.id.timeSettingLo).getVisibility());
        over.findViewById(R.id.timer90).performClick();
        over.findViewById(R.id.updateButton).performClick();
        assertEquals(90, prefs.getInt("time_limit"));
        assertTrue(prefs.getBoolean("key_settings_popup_time_limit", false));
    }

    @Test
    public void stageResultsMoveStageFailuresAndPerfectCount() {
        // A level is drawn for the stage reached: stage 1 from level 1 only, stage 2 also from level 2.
        loadLevel();
        assertEquals(0, questionsOfLevel(2));
        prefs.putInt("user_stage", 2);
        loadLevel();
        assertTrue(questionsOfLevel(2) > 0);

        prefs.putInt("perfect_stage_count", 2);
        prefs.putInt("fail_count", 1);
        // 8 of 10 with 30 s left at the 60 s limit: 80 points + 30 * 4.
        GameOverActivity over = gameOver(true, 8, 30000);
        assertEquals(100 + 80 + 120, prefs.getInt("user_score"));
        assertEquals(3, prefs.getInt("user_stage"));
        assertEquals(0, prefs.getInt("fail_count"));
        // Two wrong answers take one off the perfect count.
        assertEquals(1, prefs.getInt("perfect_stage_count"));
        advance(3000);
        assertEquals(over.getString(R.string.stage) + " 2", header(over, R.id.stageNumber));
        runner.until(() -> Backend.get().scores().size() == 1);
        assertEquals(200, Backend.get().scores().get(0).get("totalPoints").getAsInt());

        gameOver(false, 5, 12000);
        assertEquals(3, prefs.getInt("user_stage"));
        assertEquals(1, prefs.getInt("fail_count"));
        assertEquals(0, prefs.getInt("perfect_stage_count"));
        assertEquals(300, prefs.getInt("user_score"));
        runner.settle(300);
        assertEquals(1, Backend.get().scores().size());
    }

    @Test
    public void favouriteFromTheReviewListIsSavedAndSynced() {
        GamePlay game = startGame();
        for (int i = 0; i < 3; i++) {
            answer(game, false);
        }
        GameOverActivity over = (GameOverActivity) runner.current();
        advance(3000);
        View row = row(over, 2);
        String question = ((TextView) row.findViewById(R.id.questionTv)).getText().toString();
        row.findViewById(R.id.favoriteButton).performClick();

        over.onBackPressed();
        runner.settle(0);
        int id = asked.get(1).getId();
        runner.until(() -> !Backend.get().questionStats().isEmpty());
        assertEquals(String.valueOf(id), Backend.get().questionStats().get(0).get("favorites").getAsString());

        // The favourites screen lists it from the bundled database.
        Activity favourites = runner.launch(FavoriteQuestions.class, new Intent());
        RecyclerView list = favourites.findViewById(R.id.questions_list);
        runner.until(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        advance(100);
        assertEquals(question, ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.questionTv)).getText().toString());
    }

    @Test
    public void reviewRowShowsWikipediaAndReachesCommentsShareAndReport() {
        // A failed stage whose one asked question, as GamePlay marks it, was "What is the largest ocean on Earth?"
        // (id 52, article Pacific_Ocean): the only unasked question, the least-asked draw always takes it.
        loadLevel();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("update questions_en_360 set asked_count = 1 where id <> ?", new Object[]{52});
        }
        loadLevel();
        QuestionData question = null;
        for (QuestionData q : ApplicationData.answeredQuestions) {
            if (q.getId() == 52) {
                question = q;
            }
        }
        question.setIsUsed(true);
        GameOverActivity over = gameOver(false, 0, 20000);
        advance(3000);
        View row = row(over, 1);
        String rowText = ((TextView) row.findViewById(R.id.questionTv)).getText().toString();
        assertTrue(rowText, rowText.startsWith("What is the largest ocean on Earth"));

        // The Wikipedia summary of the question's article.
        FlowTextView wiki = row.findViewById(R.id.wikiText);
        runner.until(() -> wiki.getText() != null && wiki.getText().length() > 0);
        assertTrue(wiki.getText().toString().startsWith("The Pacific Ocean is the largest and deepest ocean on Earth."));

        // Comments: read from the backend, then one posted.
        row.findViewById(R.id.CommentsButtonLo).performClick();
        runner.until(() -> over.findViewById(R.id.loadingCommentsProgress).getVisibility() == View.GONE);
        EditText comment = over.findViewById(R.id.commentEditText);
        // The player taps into the field (Robolectric tracks the activity's focus apart from the views').
        comment.requestFocus();
        shadowOf(over).setCurrentFocus(comment);
        comment.setText("Nice one");
        AppRunner.tap(comment, comment.getRight() - 1, 1);
        runner.until(() -> !commentsOn(52).isEmpty());
        assertEquals("Nice one", commentsOn(52).get(0).get("commentText").getAsString());

        // Share: the question is drawn, saved and handed to a chooser through the FileProvider.
        row.findViewById(R.id.shareQuestionButton).performClick();
        runner.settle(0);
        Activity share = runner.current();
        assertTrue(share instanceof ShareQuestionActivity);
        assertTrue(AppRunner.visibleText(share).contains(rowText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent chooser = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("qualatix.com.quiz360.myapp.fileprovider", image.getAuthority());
        assertTrue(new File(share.getCacheDir(), "images/image.jpeg").length() > 0);
        share.finish();

        // Report: the report screen shows the question and sends the report with a reason.
        row.findViewById(R.id.reportQuestionButton).performClick();
        runner.settle(0);
        Activity report = runner.current();
        assertTrue(report instanceof ReportQuestionActivity);
        assertTrue(AppRunner.visibleText(report).contains(rowText));
        Spinner reasons = report.findViewById(R.id.reasonDdl);
        reasons.performClick();
        advance(100);
        reasons.setSelection(1);
        advance(100);
        report.findViewById(R.id.submitButton).performClick();
        runner.until(() -> !Backend.get().reports().isEmpty());
        assertEquals(52, Backend.get().reports().get(0).get("id").getAsInt());
    }

    // ---------------------------------------------------------------- helpers

    /** Loads a level as the main screen does (its first loader) and opens GamePlay as the play button does. */
    private GamePlay startGame() {
        loadLevel();
        GamePlay game = runner.launch(GamePlay.class, new Intent(runner.app, GamePlay.class));
        advance(7000);
        return game;
    }

    private void loadLevel() {
        new QuestionsManager() {
            @Override
            public void onDatabaseError() {
            }

            @Override
            public void onLoadFinished() {
            }
        }.loadCategoryQuestions(runner.app, "general", prefs.getInt("user_level"));
    }

    private int questionsOfLevel(int level) {
        int count = 0;
        for (QuestionData q : ApplicationData.answeredQuestions) {
            count += q.getLevel() == level ? 1 : 0;
        }
        return count;
    }

    /** Opens the game-over screen with the extras GamePlay sends. */
    private GameOverActivity gameOver(boolean success, int correct, long timeLeft) {
        int asked = success ? 10 : correct + 3;
        Intent intent = new Intent(runner.app, GameOverActivity.class);
        intent.putExtra("noq", 10);
        intent.putExtra("correctAnswers", correct);
        intent.putExtra("timeLeft", timeLeft);
        intent.putExtra("gameType", 99);
        intent.putExtra("isSuccess", success);
        intent.putExtra("questionNumberForDisplay", asked);
        intent.putExtra("numOfLives", 3 - (asked - correct));
        return runner.launch(GameOverActivity.class, intent);
    }

    /** Taps the right (or a wrong) answer of the question on screen, then waits for the next one. */
    private void answer(GamePlay game, boolean right) {
        QuestionData q = game.currentQuestion;
        asked.add(q);
        int type = q.getQuestionType();
        if (type == 9 || type == 10) {
            boolean statementTrue = type == 10 ? q.getAnswer1().equalsIgnoreCase("true")
                    : text(game, R.id.question_text).equals(q.getQuestion().replace("XXX", q.getAnswer1()));
            game.findViewById(statementTrue == right ? R.id.true_button : R.id.false_button).performClick();
        } else {
            int pick = right ? q.getCorrect() : q.getCorrect() % 4 + 1;
            game.findViewById(ANSWER_BUTTONS[pick - 1]).performClick();
        }
        advance(2600);
    }

    /** The review list row at an adapter position (0 is the result header), scrolled into view. */
    private View row(GameOverActivity over, int position) {
        RecyclerView list = over.findViewById(R.id.questionsRecyclerView);
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A text of the result header, which the screen opens on: read without scrolling. */
    private String header(GameOverActivity over, int id) {
        RecyclerView list = over.findViewById(R.id.questionsRecyclerView);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given time at once, then opens what the app started. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<JsonObject> commentsOn(int questionId) {
        List<JsonObject> found = Backend.get().comments();
        found.removeIf(c -> c.get("questionID").getAsInt() != questionId);
        return found;
    }

    private String databasePath() {
        return runner.app.getFilesDir().getAbsolutePath().replace("files", "databases") + "/questions.jpg";
    }

    private SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private int bundledRows(int id, String question) {
        try (SQLiteDatabase db = database();
             Cursor c = db.rawQuery("select count(*) from questions_en_360 where id = ? and question = ?",
                     new String[]{String.valueOf(id), question})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private int askedCount(int id) {
        try (SQLiteDatabase db = database();
             Cursor c = db.rawQuery("select asked_count from questions_en_360 where id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
