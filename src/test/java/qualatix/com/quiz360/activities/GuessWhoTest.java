/*
 * Drives the GuessWho activity under Robolectric through an AppRunner with a signed-in user, whose
 * questions come from Backend. Each test launches the game and waits with runner.until for the
 * asynchronous load, since nothing is on screen before it arrives. It then acts through view
 * clicks, and spell is the way letters get entered. The tests cover a full five-question run that
 * ends in a GameOverActivity intent, a failing GuessWho endpoint that closes the game with a
 * toast, and a bare article title that reaches Wikipedia's titles parameter exactly as written.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.GuessWhoQuestion;
import standin.Backend;

/**
 * The "guess who" letters game: its questions come from the backend's GuessWho endpoint and each
 * answer's abstract from Wikipedia; five answered questions end in the game-over screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuessWhoTest {

    private AppRunner runner;

    @Before
    public void setUp() {
        // A fresh runner for each test, so no state carries over between tests.
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
    }

    @Test
    public void playsTheBackendQuestionsToGameOver() {
        GuessWho game = runner.launch(GuessWho.class, new Intent(runner.app, GuessWho.class));
        // Waiting on the abstract as well as the question means the later readText check has text
        // to compare.
        runner.until(() -> game.currentQuestion != null && game.currentQuestion.getWikipediaAbstract() != null);
        assertEquals("1 / 5", text(game, R.id.questionNumberTv));
        assertEquals("science", text(game, R.id.categoryTv));
        assertEquals("Born in Warsaw", text(game, R.id.hint1));

        // Skipping offers to continue the game.
        game.findViewById(R.id.skipButtonLo).performClick();
        runner.settle(100);
        assertNotNull(game.getSupportFragmentManager().findFragmentByTag("resume_game_dialog"));

        // The first question's answer. Its ten letters fill the slots, and correctAnswers goes
        // from 0 to 1.
        spell(game, "MARIECURIE");
        assertEquals(1, game.correctAnswers);
        assertEquals(View.VISIBLE, game.findViewById(R.id.wellDoneGroup).getVisibility());
        assertTrue(text(game, R.id.readText).startsWith("Marie Curie was a physicist"));

        game.findViewById(R.id.nextButton).performClick();
        runner.settle(100);
        assertEquals("2 / 5", text(game, R.id.questionNumberTv));
        assertEquals("Renaissance painter and inventor", text(game, R.id.hint1));

        // Full slots in the wrong order score nothing; reset gives the letters back.
        String answer = game.currentQuestion.getAnswer();
        // The reversed answer fills every slot but in the wrong order, so the score stays at 1.
        spell(game, new StringBuilder(answer).reverse().toString());
        assertEquals(1, game.correctAnswers);
        // Reset is needed before spelling again, because spell only taps enabled letters and the
        // ones already used would not be found.
        game.findViewById(R.id.resetLetters).performClick();
        spell(game, answer);
        assertEquals(2, game.correctAnswers);

        // Each pass moves to question i and answers it, so after i = 5 all five are right.
        for (int i = 3; i <= 5; i++) {
            game.findViewById(R.id.nextButton).performClick();
            runner.settle(100);
            assertEquals(i + " / 5", text(game, R.id.questionNumberTv));
            spell(game, game.currentQuestion.getAnswer());
        }
        // Runs the main looper past the delayed game-over start. getNextStartedActivity then reads
        // the intent without opening the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent over = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertEquals(9, over.getIntExtra("gameType", -1));
        assertEquals(5, over.getIntExtra("correctAnswers", -1));
        assertEquals(5, over.getIntExtra("noq", -1));
        assertTrue(over.getBooleanExtra("isSuccess", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void aServerErrorForTheQuestionsClosesTheGameWithAMessage() {
        // Naming the GuessWho endpoint makes Backend fail that request, so no question is ever
        // set.
        Backend.get().failing = "GuessWho";
        GuessWho game = runner.launch(GuessWho.class, new Intent(runner.app, GuessWho.class));
        runner.until(game::isFinishing);
        assertEquals(game.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(game.currentQuestion);
    }

    @Test
    public void aBareTitleWithPercentAndPlusIsAskedOfWikipediaAsWritten() {
        GuessWho game = runner.launch(GuessWho.class, new Intent(runner.app, GuessWho.class));
        runner.until(() -> game.currentQuestion != null);
        // The next question names its article by a bare title, as the backend may send it.
        game.questions.set(1, new Gson().fromJson("{\"answer\": \"ADA\", \"category\": \"science\", "
                + "\"hint1\": \"A\", \"hint2\": \"B\", \"hint3\": \"C\", \"wikilink\": \"100% C++\"}", GuessWhoQuestion.class));
        spell(game, "MARIECURIE");
        game.findViewById(R.id.nextButton).performClick();
        // Lets the pending calls finish so that requests() includes the Wikipedia one.
        runner.awaitCalls();
        List<String> titles = new ArrayList<>();
        for (String request : Backend.get().requests()) {
            // Each entry holds the URL after its first space. queryParameter decodes that URL, so
            // the check sees the title as the app sent it, for example "100% C++" with the percent
            // sign and plus signs intact.
            titles.add(HttpUrl.parse(request.substring(request.indexOf(' ') + 1)).queryParameter("titles"));
        }
        assertTrue(titles.toString(), titles.contains("100% C++"));
    }

    /** Taps, for each letter, an enabled source letter that shows it. */
    private void spell(GuessWho game, String letters) {
        ViewGroup source = game.findViewById(R.id.sourceLettersBG);
        for (char c : letters.toCharArray()) {
            boolean found = false;
            // The loop stops at the first match, so each character costs one tap. A repeated
            // character needs another enabled button that shows it.
            for (int i = 0; i < source.getChildCount() && !found; i++) {
                Button letter = (Button) source.getChildAt(i);
                if (letter.isEnabled() && letter.getText().toString().equals(String.valueOf(c))) {
                    letter.performClick();
                    found = true;
                }
            }
            // If no enabled button shows the character, the test fails and names that character.
            assertTrue("no source letter " + c, found);
        }
    }

    private static String text(GuessWho game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

}
