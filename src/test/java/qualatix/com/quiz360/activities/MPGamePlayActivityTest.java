/*
 * Plays a full multiplayer round from the games tab of MainSlidingTabs against a random opponent,
 * then a second round in a game the Backend had seeded. setUp clears ApplicationData's static
 * games, questions and flags, signs in, and looks up the matching Backend user so the created game
 * can later be found by player id. The test moves the main looper's clock with advance to get past
 * the intro and the countdown, and answers each question correctly through answer. It then checks
 * MPRoundEndActivity, the JSON round result the Backend received, and the game list after a
 * refresh.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.game.PreferenceHelper;
import app.quiz.question.MultiplayerMainFragment;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;
import standin.Games;

/**
 * Multiplayer: a round against a random opponent from the stand-in backend, from the games list to the
 * round-end screen, the result sent and the backend's game in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MPGamePlayActivityTest {

    private static final int[] ANSWER_BUTTONS = {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4};

    private AppRunner runner;
    private Backend.User me;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null);
        // Process-wide state a new process starts without.
        ApplicationData.clearGames();
        ApplicationData.lastGame = null;
        ApplicationData.levelQuestions = null;
        ApplicationData.orderedCategoryQuestions = null;
        ApplicationData.lastGamesFetch = 0;
        // No request in flight, online, no forced refresh, no opponent answers on screen.
        ApplicationData.challengesLoaded = false;
        ApplicationData.soundReady = true;
        ApplicationData.friendsLoaded = false;
        ApplicationData.mpAnswers = null;
        runner.signedIn("Ada Quiz");
        // The Backend user whose token the sign-in stored; its id later picks out the game this
        // user created.
        me = Backend.get().userByToken(new PreferenceHelper(runner.app).getString("app_token"));
        new PreferenceHelper(runner.app).putString("lang", "en");
    }

    @Test
    public void roundAgainstARandomOpponentReachesTheRoundEndScreenAndTheList() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent().putExtra("tabSelect", 1));
        // Waits until the level questions have loaded and the random-challenge button is shown
        // before tapping it.
        runner.until(() -> ApplicationData.levelQuestions != null && ApplicationData.levelQuestions.size() >= 9
                && main.findViewById(R.id.challengeRandomButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.challengeRandomButton).performClick();
        runner.settle(0);
        MPGamePlayActivity play = (MPGamePlayActivity) runner.current();

        // The opponent arrives from the stand-in's SearchRandom, then the intro, the countdown and the questions.
        runner.until(() -> play.opponent != null && play.findViewById(R.id.startGame).getVisibility() == View.VISIBLE);
        advance(1000);
        play.findViewById(R.id.startGame).performClick();
        advance(6000);
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            assertNotNull(play.currentQuestion);
            answer(play);
            // mpAnswerBuffer holds one entry per answered question; their summed scores must equal
            // the score field sent to the Backend.
            sum += ApplicationData.mpAnswerBuffer.get(i).getScore();
        }

        MPRoundEndActivity end = (MPRoundEndActivity) runner.current();
        String text = AppRunner.visibleText(end);
        // Both players by first name, the match score and the round's five answers.
        assertTrue(text, text.contains(play.opponent.getDisplayName().split(" ")[0]));
        assertTrue(text, text.contains("Ada"));
        assertTrue(text, text.contains("0:0"));
        assertEquals(5, ((RecyclerView) end.findViewById(R.id.questions_list)).getAdapter().getItemCount());
        // The round's five answers were sent as a new game against that opponent.
        runner.until(() -> Backend.get().roundResults().size() == 1);
        JsonObject sent = Backend.get().roundResults().get(0);
        assertEquals(play.opponent.getId(), sent.get("opID").getAsInt());
        assertEquals(sum, sent.get("score").getAsInt());
        assertEquals(5, sent.getAsJsonArray("userAnswersList").size());
        Games.Game created = null;
        for (Games.Game g : Backend.get().games()) {
            // Keeps the last Backend game whose player1 is this user, taken as the one the round
            // just created.
            created = g.player1 == me.id ? g : created;
        }
        assertNotNull(created);
        final int createdId = created.id;
        // The temporary id is replaced by the backend's.
        runner.until(() -> ApplicationData.getGameById(createdId) != null);

        // Back on the list a refresh shows the backend's game: the seeded opponent answered at once and it is the
        // player's turn again.
        end.onBackPressed();
        runner.settle(200);
        // Pull to refresh.
        MultiplayerMainFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Keeps the last MultiplayerMainFragment among the main screen's fragments.
            tab = f instanceof MultiplayerMainFragment ? (MultiplayerMainFragment) f : tab;
        }
        tab.onRefresh();
        runner.until(() -> ApplicationData.getGameById(createdId).isMyTurn());
        GameData game = ApplicationData.getGameById(createdId);
        // After the opponent's answers the game moves to round 2. The first round's opponent score
        // must equal player2's score in the Backend's first round.
        assertEquals(2, game.getRoundNumber());
        assertEquals(created.rounds.get(0).results.get(created.player2).score, game.getGameRoundDataList().get(0).getOpScore());

        // The seeded game Tomas started, opened as the new-round popup's button does: its round on the backend's
        // questions ends on the round-end screen, which adds the "?" they leave out.
        GameData seeded = null;
        for (GameData g : ApplicationData.getGames()) {
            seeded = "Tomas Verel".equals(g.getOpDisplayName()) ? g : seeded;
        }
        tab.openGame(seeded.getGameId(), false);
        runner.settle(300);
        MPGamePlayActivity next = (MPGamePlayActivity) runner.current();
        runner.until(() -> next.findViewById(R.id.startGame).getVisibility() == View.VISIBLE);
        advance(1000);
        next.findViewById(R.id.startGame).performClick();
        advance(6000);
        for (int i = 0; i < 5; i++) {
            answer(next);
        }
        String roundEnd = AppRunner.visibleText(runner.current());
        // Checks both halves: at least one "?" appears on the round-end screen and none is
        // doubled.
        assertTrue(roundEnd, roundEnd.contains("?") && !roundEnd.contains("??"));
    }

    /** Taps the right answer of the question on screen, then waits for the next one. */
    private void answer(MPGamePlayActivity play) {
        // Chooses the tap from the question type. Types 9 and 10 take a true or false button. For
        // type 10, the statement is true when answer1 reads "true", ignoring case. For type 9, it
        // is true when the shown text equals the question with "XXX" replaced by answer1. Other
        // types tap ANSWER_BUTTONS[getCorrect() - 1], so getCorrect is 1-based: a value of 3 taps
        // ans3. The 2600 ms advance lets the next question or the round-end screen appear.
        QuestionData q = play.currentQuestion;
        int type = q.getQuestionType();
        if (type == 9 || type == 10) {
            boolean statementTrue = type == 10 ? q.getAnswer1().equalsIgnoreCase("true")
                    : ((TextView) play.findViewById(R.id.question_text)).getText().toString()
                    .equals(q.getQuestion().replace("XXX", q.getAnswer1()));
            play.findViewById(statementTrue ? R.id.true_button : R.id.false_button).performClick();
        } else {
            play.findViewById(ANSWER_BUTTONS[q.getCorrect() - 1]).performClick();
        }
        advance(2600);
    }

    private void advance(long millis) {
        // Moves the main looper's clock so delayed posts run, then calls settle with no extra
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
