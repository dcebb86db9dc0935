package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.ChallengeData;
import qualatix.com.quiz360.model.ChallengeStatus;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * The rules of the daily challenge games: lives and time in ChallengeGamePlay, the four-in-a-row
 * streak and its partial points, and the millionaire ladder's points.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeGamesTest {

    private static final int[] ANSWER_BUTTONS = {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4};

    private AppRunner runner;
    private ChallengeData challenge;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        prefs.putInt("user_level", 1);
        prefs.putInt("user_score", 100);
        ApplicationData.skippedQuestions = null;
        // The remote-config defaults an earlier screen loaded stay in the process: no extra life here.
        System.setProperty("standin.remoteconfig.extra_life", "false");
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.remoteconfig.extra_life");
        // Lets the calls still in flight answer within this test.
        runner.awaitCalls();
    }

    @Test
    public void challengeGamePlayEndsOnTheThirdLostLife() {
        ChallengeGamePlay game = start(ChallengeGamePlay.class, challengeOf(3, 300, 10));
        assertEquals(1, challenge.getChallengeStatus().getStatus());
        answer(game, false, 2600);
        assertEquals(2, game.livesLeft);
        answer(game, true, 2600);
        answer(game, false, 2600);
        answer(game, false, 2600);

        runner.until(() -> runner.current() instanceof GameOverActivity);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(0, over.getIntent().getIntExtra("numOfLives", -1));
        assertEquals(1, over.getIntent().getIntExtra("correctAnswers", -1));
        assertEquals(7, over.getIntent().getIntExtra("gameType", -1));
        assertEquals(3, challenge.getChallengeStatus().getStatus());
        // A lost regular challenge earns nothing, so no result is sent.
        runner.settle(300);
        assertTrue(Backend.get().challengeResults().isEmpty());
    }

    @Test
    public void challengeGamePlayShortOfQuestionsEndsAsLostWhenTheyRunOut() {
        ChallengeGamePlay game = start(ChallengeGamePlay.class, challengeOf(3, 300, 2));
        answer(game, true, 2600);
        answer(game, true, 2600);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        assertFalse(runner.current().getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(3, challenge.getChallengeStatus().getStatus());
    }

    @Test
    public void challengeGamePlaySharesTwoMinutesOverItsQuestionsAndTenRightAnswersWinThePoints() {
        ChallengeGamePlay game = start(ChallengeGamePlay.class, challengeOf(3, 300, 10));
        long before = game.timeLeft;
        assertTrue(before > 110000 && before <= 120000);
        advance(30000);
        answer(game, true, 2600);
        // The next question's clock goes on from what was left, not from two minutes.
        assertTrue(String.valueOf(game.timeLeft), game.timeLeft < before - 30000 && game.timeLeft > before - 33000);
        for (int i = 1; i < 10; i++) {
            answer(game, true, 2600);
        }
        runner.until(() -> runner.current() instanceof GameOverActivity);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertTrue(over.getIntent().getBooleanExtra("isSuccess", false));
        assertEquals(10, over.getIntent().getIntExtra("correctAnswers", -1));
        assertEquals(2, challenge.getChallengeStatus().getStatus());
        runner.until(() -> !Backend.get().challengeResults().isEmpty());
        JsonObject result = Backend.get().challengeResults().get(0);
        assertEquals(300, result.get("totalPoints").getAsInt());
        assertEquals(7, result.get("gameType").getAsInt());

        // Running out of the two minutes ends the next game as lost.
        ChallengeGamePlay slow = start(ChallengeGamePlay.class, challengeOf(3, 300, 10));
        advance(121000);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(0, over.getIntent().getLongExtra("timeLeft", -1));
        assertEquals(3, slow.livesLeft);
        assertEquals(3, challenge.getChallengeStatus().getStatus());
    }

    @Test
    public void fourInARowNeedsAnUnbrokenStreakAndTimeOutPaysPartOfThePoints() {
        ApplicationData.skippedQuestions = questions(12);
        FourGameActivity game = start(FourGameActivity.class, challengeOf(2, 400, 0));
        answer(game, true, 1300);
        answer(game, true, 1300);
        assertEquals(2, game.correctAnswers);
        // A wrong answer clears the streak.
        answer(game, false, 1300);
        assertEquals(0, game.correctAnswers);
        assertEquals("1", ((TextView) game.findViewById(R.id.questionOneMark)).getText().toString());
        answer(game, true, 1300);
        assertEquals(3, game.totalCorrect);

        // The 30 seconds run out with one mark: the challenge counts as played, with a tenth of its points.
        advance(31000);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(1, over.getIntent().getIntExtra("correctAnswers", -1));
        assertEquals(2, challenge.getChallengeStatus().getStatus());
        assertEquals(40, challenge.getChallengeStatus().getPointsWon());
        runner.until(() -> !Backend.get().challengeResults().isEmpty());
        assertEquals(40, Backend.get().challengeResults().get(0).get("totalPoints").getAsInt());
    }

    @Test
    public void fourInARowLeftOrResumedDuringAnAnswersDelayKeepsNoStrayClock() {
        ApplicationData.skippedQuestions = questions(12);
        // Back while the answer shows: no clock runs on to open game over.
        FourGameActivity left = start(FourGameActivity.class, challengeOf(2, 400, 0));
        answer(left, true, 0);
        left.onBackPressed();
        advance(31000);
        assertFalse(runner.current() instanceof GameOverActivity);

        // Home and back while the answer shows: the next answer stops the only clock.
        FourGameActivity game = start(FourGameActivity.class, challengeOf(2, 400, 0));
        answer(game, true, 0);
        runner.home();
        runner.reopen();
        advance(1300);
        answer(game, true, 0);
        long stopped = game.timeLeft;
        advance(1000);
        assertEquals(stopped, game.timeLeft);
    }

    @Test
    public void millionaireKeepsTheGuaranteedStepOrTheWalkAwayPoints() throws Exception {
        // Five right answers pass the 100-point step: a wrong sixth answer keeps 100.
        MillionaireActivity game = start(MillionaireActivity.class, challengeOf(1, 1000, 16));
        Fragment ladder = game.getSupportFragmentManager().findFragmentById(R.id.millionaireFragmentContainer);
        assertEquals("600", ((TextView) ladder.getView().findViewById(R.id.step15)).getText().toString());
        // Question 1 runs with the lifelines, the clock and the take-points button; the ladder's Start waits.
        for (int id : new int[]{R.id.fiftyButton, R.id.timer, R.id.timerProgressBar, R.id.getPointsButton}) {
            assertTrue(ladder.getView().findViewById(id).isShown());
        }
        assertFalse(ladder.getView().findViewById(R.id.startButton).isShown());
        // The audience lifeline shows its bar chart over the question.
        ladder.getView().findViewById(R.id.audianceButton).performClick();
        advance(100);
        assertNotNull(((BarChart) ladder.getView().findViewById(R.id.audienceChart)).getBarData());
        assertEquals(View.VISIBLE, ladder.getView().findViewById(R.id.audienceChart).getVisibility());
        for (int i = 0; i < 5; i++) {
            climb(ladder, true);
        }
        assertEquals("100", ((TextView) ladder.getView().findViewById(R.id.currenPoints)).getText().toString());
        climb(ladder, false);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        GameOverActivity over = (GameOverActivity) runner.current();
        assertEquals(100, over.getIntent().getIntExtra("millionairePoints", -1));
        assertEquals(2, over.getIntent().getIntExtra("millionaireStatus", -1));
        assertEquals(2, challenge.getChallengeStatus().getStatus());
        assertEquals(100, challenge.getChallengeStatus().getPointsWon());

        // Walking away after two right answers takes the 40 points of the last step cleared.
        game = start(MillionaireActivity.class, challengeOf(1, 1000, 16));
        ladder = game.getSupportFragmentManager().findFragmentById(R.id.millionaireFragmentContainer);
        climb(ladder, true);
        climb(ladder, true);
        ladder.getView().findViewById(R.id.getPointsButton).performClick();
        advance(100);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        over = (GameOverActivity) runner.current();
        assertEquals(40, over.getIntent().getIntExtra("millionairePoints", -1));

        // A wrong answer before the first step keeps nothing.
        game = start(MillionaireActivity.class, challengeOf(1, 1000, 16));
        ladder = game.getSupportFragmentManager().findFragmentById(R.id.millionaireFragmentContainer);
        climb(ladder, false);
        runner.until(() -> runner.current() instanceof GameOverActivity);
        over = (GameOverActivity) runner.current();
        assertFalse(over.getIntent().getBooleanExtra("isSuccess", true));
        assertEquals(0, over.getIntent().getIntExtra("millionairePoints", -1));
        assertEquals(3, challenge.getChallengeStatus().getStatus());
    }

    /** A challenge of the type as the list holds it, with its own questions, and the only one listed. */
    private ChallengeData challengeOf(int gameType, int points, int questionCount) {
        challenge = new ChallengeData();
        challenge.setId(500 + gameType);
        challenge.setGameType(gameType);
        challenge.setTitle("Science Sprint");
        challenge.setCategory("science");
        challenge.setPoints(points);
        challenge.setBackgroundColor("#2FB36A");
        challenge.setSecondaryColor("#1F8A4F");
        challenge.setChallengeStatus(new ChallengeStatus());
        challenge.setQuestionsList(questions(questionCount));
        ApplicationData.challengeList = new ArrayList<>();
        ApplicationData.challengeList.add(challenge);
        return challenge;
    }

    private static ArrayList<QuestionData> questions(int count) {
        ArrayList<QuestionData> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            QuestionData q = new QuestionData();
            q.setId(100 + i);
            q.setQuestionType(1);
            q.setQuestion("Question number " + i);
            q.setAnswer1("Right " + i);
            q.setAnswer2("Wrong A");
            q.setAnswer3("Wrong B");
            q.setAnswer4("Wrong C");
            q.setChallengeQuestion(true);
            list.add(q);
        }
        return list;
    }

    /** Starts the game with the extras ChallengeExplainDialog sends. */
    private <T extends android.app.Activity> T start(Class<T> activity, ChallengeData c) {
        Intent intent = new Intent(runner.app, activity);
        intent.putExtra("challengeID", c.getId());
        intent.putExtra("mainColor", c.getBackgroundColor());
        intent.putExtra("secondaryColor", c.getSecondaryColor());
        intent.putExtra("category", c.getCategory());
        intent.putExtra("challengeName", c.getTitle());
        T game = runner.launch(activity, intent);
        // The answer buttons ignore taps in the first second of the clock.
        advance(1500);
        return game;
    }

    /** Taps the right (or a wrong) answer of the question on screen, then waits for what follows. */
    private void answer(android.app.Activity game, boolean right, long wait) {
        QuestionData q = (QuestionData) field(game, game instanceof FourGameActivity ? "question" : "currentQuestion");
        int pick = right ? q.getCorrect() : q.getCorrect() % 4 + 1;
        game.findViewById(ANSWER_BUTTONS[pick - 1]).performClick();
        advance(wait);
    }

    /** Answers the millionaire question on screen; after a right one, starts the next question. */
    private void climb(Fragment ladder, boolean right) {
        QuestionData q = (QuestionData) field(ladder, "currentQuestion");
        int pick = right ? q.getCorrect() : q.getCorrect() % 4 + 1;
        ladder.getView().findViewById(ANSWER_BUTTONS[pick - 1]).performClick();
        advance(3500);
        if (right) {
            // Between questions the ladder shows with its Next button, and goes with it.
            assertTrue(ladder.getView().findViewById(R.id.startButton).isShown());
            assertFalse(ladder.getView().findViewById(R.id.fiftyButton).isShown());
            ladder.getView().findViewById(R.id.startButton).performClick();
            advance(700);
            assertFalse(ladder.getView().findViewById(R.id.startButton).isShown());
        }
    }

    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time at once, then opens what the app started. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
