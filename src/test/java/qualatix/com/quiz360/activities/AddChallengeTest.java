package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.game.PreferenceHelper;
import app.quiz.question.AddChallengeDetailsFragment;
import app.quiz.question.AddChallengeFinalFragment;
import app.quiz.question.AddChallengeQuestionDialogFragment;
import app.quiz.question.AddChallengeQuestionsFragment;
import app.quiz.question.ChallengesFragment;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * Creating a challenge: the three-step wizard from the challenges tab to the stand-in, and the checks
 * each step makes before it lets the user go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AddChallengeTest {

    /**
     * Built fresh for each test in setUp; tearDown waits on its calls still in flight.
     */
    private AppRunner runner;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
        PreferenceHelper prefs = new PreferenceHelper(runner.app);
        // The submitted challenge's target is checked against this "US".
        prefs.putString("country_code", "US");
    }

    @After
    public void tearDown() {
        // Lets the calls still in flight answer within this test.
        runner.awaitCalls();
    }

    @Test
    public void aChallengeOfFoundAndWrittenQuestionsIsSubmitted() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        // The challenges tab sits at index 4 of the main tabs.
        main.setTab(4);
        advance(500);
        ChallengesFragment tab = fragment(main, ChallengesFragment.class);
        tab.getView().findViewById(R.id.addChallengeButton).performClick();
        advance(100);
        AddChallenge wizard = (AddChallenge) runner.current();

        fillDetails(wizard, "World Capitals", 1, "Europe");
        // Shown to players of the user's country only.
        View details = fragment(wizard, AddChallengeDetailsFragment.class).getView();
        details.findViewById(R.id.countryRadioButton).performClick();
        // And without the user's name.
        TextView hideName = details.findViewById(R.id.showMyNameCB);
        assertEquals("Hide my name on the challenge", hideName.getText().toString());
        hideName.performClick();
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        AddChallengeQuestionsFragment questions = fragment(wizard, AddChallengeQuestionsFragment.class);
        View step = questions.getView();

        // Search the stand-in's questions and add nine of them.
        step.findViewById(R.id.searchTabButton).performClick();
        ((EditText) step.findViewById(R.id.searchTextTv)).setText("the");
        step.findViewById(R.id.searchButton).performClick();
        RecyclerView found = step.findViewById(R.id.questionsRecyclerView);
        // The search answers asynchronously, so this waits until the results list has an adapter
        // and at least one row on screen.
        runner.until(() -> found.getAdapter() != null && found.getChildCount() > 0);
        int results = found.getAdapter().getItemCount();
        // Each added question leaves the results list, so the next one is always at position 0;
        // nine taps shrink the count by nine.
        for (int i = 0; i < 9; i++) {
            found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addQuestionButton).performClick();
            advance(100);
        }
        assertEquals(results - 9, found.getAdapter().getItemCount());
        // The counter reads added over required: nine found questions give "9/10".
        assertEquals("9/10", text(step, R.id.questionsCounterBG));

        // And write the tenth.
        AddChallengeQuestionDialogFragment dialog = writeQuestion(wizard,
                "Which city is the capital of Portugal", "Lisbon", "Porto", "Madrid", "Faro");
        // A valid question closes the dialog, so getDialog returns null.
        assertNull(dialog.getDialog());
        assertEquals("10/10", text(step, R.id.questionsCounterBG));
        assertEquals(10, ((RecyclerView) step.findViewById(R.id.addedQuestionsRecyclerView)).getAdapter().getItemCount());

        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.submitChallengeButton).getVisibility());
        // The last step's box, ticked as it comes, asks to be told of the approval.
        assertEquals("Let me know", text(fragment(wizard, AddChallengeFinalFragment.class).getView(), R.id.showMyNameCB));
        wizard.findViewById(R.id.submitChallengeButton).performClick();
        advance(100);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.backToChallengesButton).getVisibility());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.prevButton).getVisibility());

        runner.until(() -> !Backend.get().submittedChallenges().isEmpty());
        JsonObject sent = Backend.get().submittedChallenges().get(0);
        assertEquals("World Capitals", sent.get("title").getAsString());
        // Spinner position 1 maps to entry 0 of challenge_categories, because position 0 is the
        // "select a category" prompt, as the second test shows.
        assertEquals(wizard.getResources().getStringArray(R.array.challenge_categories)[0], sent.get("category").getAsString());
        assertEquals("Europe", sent.get("subCategory").getAsString());
        assertEquals("en", sent.get("language").getAsString());
        assertEquals("US", sent.get("target").getAsString());
        // False because the hide-name box was clicked on the details step.
        assertFalse(sent.get("shouldShowName").getAsBoolean());
        // True because the final step's box comes ticked and was left alone.
        assertTrue(sent.get("shouldNotify").getAsBoolean());
        JsonArray sentQuestions = sent.getAsJsonArray("questions");
        assertEquals(10, sentQuestions.size());
        assertTrue(sentQuestions.get(0).getAsJsonObject().get("id").getAsInt() > 0);
        JsonObject written = sentQuestions.get(9).getAsJsonObject();
        assertEquals("Which city is the capital of Portugal", written.get("question").getAsString());
        assertEquals("Lisbon", written.get("answer1").getAsString());
        assertEquals("Faro", written.get("answer4").getAsString());
    }

    @Test
    public void eachStepChecksItsInputBeforeTheWizardGoesOn() {
        AddChallenge wizard = runner.launch(AddChallenge.class, new Intent(runner.app, AddChallenge.class));
        // A title of two letters keeps the wizard on its first step.
        fillDetails(wizard, " ab ", 1, "Europe");
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        assertEquals(wizard.getString(R.string.challenge_validation_name_min_chars_message), toast());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.prevButton).getVisibility());
        assertNull(fragment(wizard, AddChallengeQuestionsFragment.class));
        // So does a missing category, then a missing subject.
        fillDetails(wizard, "World Capitals", 0, "Europe");
        wizard.findViewById(R.id.nextButton).performClick();
        // No advance is needed here: the validation toast appears as soon as next is tapped.
        assertEquals(wizard.getString(R.string.Select_category), toast());
        fillDetails(wizard, "World Capitals", 2, "Eu");
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals(wizard.getString(R.string.challenge_validation_sub_category_message), toast());
        assertNull(fragment(wizard, AddChallengeQuestionsFragment.class));

        fillDetails(wizard, "World Capitals", 2, "Europe");
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        assertNotNull(fragment(wizard, AddChallengeQuestionsFragment.class));
        // Exactly ten questions are asked for.
        wizard.findViewById(R.id.nextButton).performClick();
        // With no questions added, the toast asks for all ten.
        assertEquals("Add 10 more questions", toast());
        for (int i = 0; i < 9; i++) {
            // addQuestion returns true while fewer than ten are held.
            assertTrue(wizard.addQuestion(question(i)));
        }
        wizard.findViewById(R.id.nextButton).performClick();
        // After nine, the message changes to the one-question-needed text.
        assertEquals(wizard.getString(R.string.challenge_validation_one_question_needed_message), toast());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.writeQuestionButton).getVisibility());
        assertTrue(wizard.addQuestion(question(9)));
        // The eleventh is refused with false and a toast, and the list stays at ten.
        assertFalse(wizard.addQuestion(question(10)));
        assertEquals("You can't add more than 10 questions", toast());
        assertEquals(10, wizard.getQuestions().size());

        // Back returns to the details, next goes on again to the summary.
        wizard.findViewById(R.id.prevButton).performClick();
        advance(100);
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.prevButton).getVisibility());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.writeQuestionButton).getVisibility());
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.submitChallengeButton).getVisibility());
        // On the summary the submit button takes the place of next.
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.nextButton).getVisibility());
    }

    @Test
    public void aWrittenQuestionNeedsSixCharactersAndAllFourAnswers() {
        AddChallenge wizard = runner.launch(AddChallenge.class, new Intent(runner.app, AddChallenge.class));
        fillDetails(wizard, "World Capitals", 1, "Europe");
        wizard.findViewById(R.id.nextButton).performClick();
        advance(100);

        // "Why?" has four characters, under the six a written question needs; the dialog stays
        // open and save stays enabled.
        AddChallengeQuestionDialogFragment dialog = writeQuestion(wizard, "Why?", "Yes", "No", "Maybe", "Never");
        assertEquals(wizard.getString(R.string.question_something_wrong), toast());
        assertNotNull(dialog.getDialog());
        assertTrue(dialog.getView().findViewById(R.id.saveButton).isEnabled());

        // An empty third answer is refused even though the question is long enough.
        fill(dialog.getView(), "Which city is the capital of Portugal", "Lisbon", "Porto", "", "Faro");
        dialog.getView().findViewById(R.id.saveButton).performClick();
        advance(100);
        assertEquals(wizard.getString(R.string.some_answers_are_missing), toast());
        assertNotNull(dialog.getDialog());
        // The wizard has no question list until the first question is accepted, so it is still
        // null.
        assertNull(wizard.getQuestions());

        fill(dialog.getView(), "Which city is the capital of Portugal", "Lisbon", "Porto", "Madrid", "Faro");
        dialog.getView().findViewById(R.id.saveButton).performClick();
        advance(100);
        assertNull(dialog.getDialog());
        // The accepted question is the first in the list and the counter reads "1/10".
        assertEquals(1, wizard.getQuestions().size());
        assertEquals("Lisbon", wizard.getQuestions().get(0).getAnswer1());
        assertEquals("1/10", text(fragment(wizard, AddChallengeQuestionsFragment.class).getView(), R.id.questionsCounterBG));
    }

    /**
     * Writes straight into the details fragment's views; category is a spinner position, where 0
     * is the prompt.
     */
    private void fillDetails(AddChallenge wizard, String title, int category, String subject) {
        View details = fragment(wizard, AddChallengeDetailsFragment.class).getView();
        ((EditText) details.findViewById(R.id.challengeTitle)).setText(title);
        ((Spinner) details.findViewById(R.id.selectCategory)).setSelection(category);
        ((EditText) details.findViewById(R.id.challengeSubcategory)).setText(subject);
    }

    /**
     * Opens the question dialog, finds it by its TAG, fills and saves it, then returns it so the
     * caller can check whether it closed.
     */
    private AddChallengeQuestionDialogFragment writeQuestion(AddChallenge wizard, String question, String... answers) {
        wizard.findViewById(R.id.writeQuestionButton).performClick();
        advance(100);
        AddChallengeQuestionDialogFragment dialog = (AddChallengeQuestionDialogFragment)
                wizard.getSupportFragmentManager().findFragmentByTag(AddChallengeQuestionDialogFragment.TAG);
        fill(dialog.getView(), question, answers);
        dialog.getView().findViewById(R.id.saveButton).performClick();
        advance(100);
        return dialog;
    }

    /**
     * answers must hold at least four entries, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void fill(View dialog, String question, String... answers) {
        ((EditText) dialog.findViewById(R.id.questionText)).setText(question);
        int[] ids = {R.id.ans1Text, R.id.ans2Text, R.id.ans3Text, R.id.ans4Text};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(answers[i]);
        }
    }

    /**
     * Builds a question directly for addQuestion; only its text changes with i.
     */
    private static QuestionData question(int i) {
        QuestionData q = new QuestionData();
        q.setQuestion("Question number " + i);
        q.setAnswer1("Right");
        q.setAnswer2("Wrong A");
        q.setAnswer3("Wrong B");
        q.setAnswer4("Wrong C");
        return q;
    }

    /**
     * Returns the first attached fragment of the type, or null when that step has not been
     * created; the tests rely on null for that check.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /**
     * Expects a toast to have been shown already; it reads the toast view as a TextView.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given time at once, then opens what the app started. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
