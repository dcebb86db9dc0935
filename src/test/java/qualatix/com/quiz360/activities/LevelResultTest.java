/*
 * Starts LevelCompleted and LevelFailed directly with the noq, correctAnswers and timeLeft extras.
 * It then checks their texts, the stored preferences, the question list, the score service and
 * where Continue leads. setUp fixes the player's stored level, score, stage and time limit, turns
 * level animations off, and fills ApplicationData.answeredQuestions with four questions, of which
 * only the first three count as used. Both screens read those shared lists and preferences, so the
 * seeding has to happen before each launch.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.game.LevelThresholds;
import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.UpdateScoreService;

/**
 * The older level result screens, started with the extras GamePlay's result carries and the level's
 * answered questions: each shows its result and the list of the level's questions, then Continue plays on.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelResultTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        // LevelThresholds.levels is a static list and is cleared so thresholds left by an earlier
        // test do not reach the badge texts.
        LevelThresholds.levels.clear();
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        prefs.putInt("user_level", 1);
        prefs.putInt("user_score", 300);
        prefs.putInt("user_stage", 4);
        prefs.putInt("time_limit", 90);
        prefs.putBoolean("level_animations", false);
        // The level just played: three asked questions and one loaded but never asked.
        ApplicationData.activeQuestions = new ArrayList<>();
        ApplicationData.answeredQuestions = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            QuestionData q = new QuestionData();
            q.setId(100 + i);
            q.setQuestionType(1);
            q.setQuestion("Question " + i);
            q.setAnswer1("Answer " + i);
            q.setIsUsed(i <= 3);
            // Question 2 is the only wrong answer. Question 4 has isUsed false and is left out of
            // the lists, which is why both screens show 3 items.
            q.setDidAnswerCorrect(i != 2);
            ApplicationData.answeredQuestions.add(q);
        }
    }

    @Test
    public void levelCompletedScoresTheLevelAndListsItsQuestions() {
        Intent result = new Intent(runner.app, LevelCompleted.class)
                .putExtra("noq", 3).putExtra("correctAnswers", 3).putExtra("timeLeft", 30500L);
        LevelCompleted screen = runner.launch(LevelCompleted.class, result);
        // A perfect level: 3 x 10 doubled, and 30 s left at 2 points a second.
        assertEquals("Level 4 completed", text(screen, R.id.level_completed_tv));
        // Worked numbers: 3 of 3 correct gives 3 x 10 = 30, doubled to 60. timeLeft 30500 ms
        // counts as 30 s, which at 2 a second gives the 60 bonus. 300 + 60 + 60 = 420 is stored,
        // the stage goes from 4 to 5, and 120 points go to UpdateScoreService.
        assertEquals("60 pts", text(screen, R.id.time_bonus_value));
        assertEquals(420, prefs.getInt("user_score"));
        assertEquals(5, prefs.getInt("user_stage"));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.questions_list)).getAdapter().getItemCount());
        // Each list item shows the question with a "?" added, a newline, then the first answer.
        assertTrue(AppRunner.visibleText(screen).contains("Question 3?\nAnswer 3"));

        runner.until(() -> screen.findViewById(R.id.continueBtn).isEnabled());
        // The badge text is the score over the next badge's score: 420 / 800 once level 2 is
        // reached, while the failed case below keeps 300 / 400 at level 1.
        assertEquals("420 / 800", text(screen, R.id.next_badge_score_tv));
        assertTrue(AppRunner.visibleText(screen).contains("You scored 420 points and reached level 2!"));
        // runner.services collects started service intents; the first UpdateScoreService intent
        // must carry the 120 points earned in this level.
        assertEquals(120, runner.services.stream().filter(s -> s.getComponent().getClassName()
                .equals(UpdateScoreService.class.getName())).findFirst().get().getIntExtra("points", -1));

        screen.findViewById(R.id.continueBtn).performClick();
        assertEquals(GamePlay.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelFailedCountsTheFailureAndListsItsQuestions() {
        Intent result = new Intent(runner.app, LevelFailed.class)
                .putExtra("noq", 3).putExtra("correctAnswers", 2).putExtra("timeLeft", 500L);
        LevelFailed screen = runner.launch(LevelFailed.class, result);
        // With only 500 ms left the heading reads as time running out; the relaunch at the end,
        // with 20 s left, shows the failed-level heading instead.
        assertEquals("Time is up", text(screen, R.id.level_completed_tv));
        assertEquals("Answer faster next time", text(screen, R.id.user_message));
        // A failed level raises fail_count to 1 and adds no points, so user_score stays at 300.
        assertEquals(1, prefs.getInt("fail_count"));
        assertEquals(300, prefs.getInt("user_score"));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.questions_list)).getAdapter().getItemCount());
        assertTrue(AppRunner.visibleText(screen).contains("Question 2?\nAnswer 2"));

        runner.until(() -> screen.findViewById(R.id.continueBtn).isEnabled());
        assertEquals("300 / 400", text(screen, R.id.next_badge_score_tv));

        screen.findViewById(R.id.continueBtn).performClick();
        assertEquals(GamePlay.class.getName(), shadowOf(runner.app).getNextStartedActivity().getComponent().getClassName());

        // With time left, the heading tells of the failed level.
        LevelFailed again = runner.launch(LevelFailed.class, new Intent(result).putExtra("timeLeft", 20000L));
        assertEquals("Level failed", text(again, R.id.level_completed_tv));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

}
