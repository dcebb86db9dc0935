/*
 * Drives the add-question form on the main screen's fourth tab through the app runner, then checks
 * what Backend recorded as posted. Each test launches the screen fresh and fills the five text
 * fields. It then picks a category, can pick a Wikipedia article from the search suggestions, and
 * taps submit. An accepted question shows a thanks toast and arrives as JSON with ApiAddQuestion's
 * field names. A refused one shows a message toast and starts no AddQuestionService. Setup signs a
 * user in before any screen is launched.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import standin.Backend;

/**
 * Writing a question: the form of the questions tab, the Wikipedia search, the checks, and
 * AddQuestionService posting the question to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddQuestionTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    private MainSlidingTabs main;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        // Signing in comes before the preference helper is made and before any screen opens.
        runner.signedIn("Zed Tester");
        prefs = new PreferenceHelper(runner.app);
    }

    @Test
    public void questionWithAChosenWikipediaArticleReachesTheBackend() {
        openQuestionsTab();
        fill("Which scientist won Nobel Prizes in two sciences?", "Marie Curie", "Albert Einstein", "Niels Bohr",
                "Lise Meitner");
        ((Spinner) main.findViewById(R.id.selectCategory)).setSelection(2);
        ((android.widget.SeekBar) main.findViewById(R.id.difficultyLevel)).setProgress(3);

        // typing in the search view brings the stand-in's suggestions; the user taps the first
        SearchView search = chooseArticle("Marie");
        // Choosing an article shows the selection row with that article's title.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wikiSelectionRow).getVisibility());
        assertEquals("Marie Curie", ((TextView) main.findViewById(R.id.articleTitle)).getText().toString());

        main.findViewById(R.id.submitQuestion).performClick();
        // The thanks toast is checked right on the click, before Backend has seen anything, which
        // is why the wait follows.
        assertEquals(main.getString(R.string.add_question_thanks), toast());
        // The post happens apart from the click, so the test waits until Backend has recorded
        // exactly one question.
        runner.until(() -> Backend.get().addedQuestions().size() == 1);
        JsonObject sent = Backend.get().addedQuestions().get(0);
        assertEquals("Which scientist won Nobel Prizes in two sciences?", sent.get("question").getAsString());
        assertEquals("Marie Curie", sent.get("correctAnswer").getAsString());
        assertEquals("Lise Meitner", sent.get("wrongAnswer3").getAsString());
        // Spinner position 2 is sent as entry 1 of the categories array. The spinner has one more
        // item than the array, the "Select a category" placeholder at position 0.
        assertEquals(main.getResources().getStringArray(R.array.categories)[1], sent.get("category").getAsString());
        // The seek bar was set to progress 3 and the difficulty sent is 4, one more.
        assertEquals(4, sent.get("difficultyLevel").getAsInt());
        // The country radio button is unchecked here, so the target is "all".
        assertEquals("all", sent.get("target").getAsString());
        assertEquals("Marie Curie", sent.get("wikipedia").getAsString());
        // The id carried by the suggestion Backend offered for the chosen article.
        assertEquals(5004, sent.get("wikipediaID").getAsInt());
        assertEquals("en", sent.get("language").getAsString());

        // the form is ready for the next question
        assertEquals("", ((EditText) main.findViewById(R.id.questionText)).getText().toString());
        // After a successful post the category goes back to position 0, the placeholder.
        assertEquals(0, ((Spinner) main.findViewById(R.id.selectCategory)).getSelectedItemPosition());
        // The search view is visible again, so the chosen article was cleared along with the form.
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void checksRefuseIncompleteQuestionsAndTheCountryTargetSendsTheCountryCode() {
        // The country name and code are stored before the tab opens, so the country target has a
        // code to send.
        prefs.putString("country_code", "CA");
        prefs.putString("user_country", "Canada");
        openQuestionsTab();
        Spinner category = main.findViewById(R.id.selectCategory);

        // under 10 characters
        fill("Is it?", "Yes", "No", "Maybe", "Never");
        // A real category is selected here, so the refusal below can only come from the short
        // question.
        category.setSelection(1);
        // "Is it?" has 6 characters, below the 10-character minimum.
        submitRefused(R.string.question_something_wrong);

        // an empty right answer
        fill("Which ocean is the largest on Earth?", "", "Atlantic", "Indian", "Arctic");
        // The question is now long enough and the category is still 1, so the empty right answer
        // is the only gap left.
        submitRefused(R.string.some_answers_are_missing);

        // the "Select a category" placeholder
        fill("Which ocean is the largest on Earth?", "Pacific", "Atlantic", "Indian", "Arctic");
        // Position 0 is the placeholder and counts as no category chosen.
        category.setSelection(0);
        submitRefused(R.string.please_select_category);

        // complete, for the user's country only: the target is the country code
        category.setSelection(1);
        ((android.widget.RadioButton) main.findViewById(R.id.countryRadioButton)).setChecked(true);
        // Every check now passes, with the text still in the fields from the last fill.
        main.findViewById(R.id.submitQuestion).performClick();
        runner.until(() -> Backend.get().addedQuestions().size() == 1);
        // With the country radio button checked, the stored country code is sent instead of "all".
        assertEquals("CA", Backend.get().addedQuestions().get(0).get("target").getAsString());
        // No article was chosen in this test, so the id goes as -1.
        assertEquals(-1, Backend.get().addedQuestions().get(0).get("wikipediaID").getAsInt());
    }

    @Test
    public void articleRemovedBeforeSubmittingIsNotSentWithTheQuestion() {
        openQuestionsTab();
        fill("Which element did Marie Curie name after her homeland?", "Polonium", "Radium", "Uranium", "Thorium");
        ((Spinner) main.findViewById(R.id.selectCategory)).setSelection(1);
        SearchView search = chooseArticle("Marie");
        // The article is chosen first, so the test covers removing a chosen article rather than
        // never choosing one.
        assertEquals(View.VISIBLE, main.findViewById(R.id.wikiSelectionRow).getVisibility());

        // the delete button next to the chosen article takes it off again; the question goes without one
        main.findViewById(R.id.deleteWikiSelection).performClick();
        // The delete button brings the search back in place of the selection row.
        assertEquals(View.VISIBLE, search.getVisibility());
        main.findViewById(R.id.submitQuestion).performClick();
        runner.until(() -> Backend.get().addedQuestions().size() == 1);
        JsonObject sent = Backend.get().addedQuestions().get(0);
        assertEquals("Polonium", sent.get("correctAnswer").getAsString());
        // Removing the article gives the same values as never choosing one: an empty title and id
        // -1.
        assertEquals("", sent.get("wikipedia").getAsString());
        assertEquals(-1, sent.get("wikipediaID").getAsInt());
    }

    /**
     * Launches the main screen fresh and moves the pager to page 3, the fourth tab counting from
     * 0. It then calls settle(0) before any view of the form is looked up.
     */
    private void openQuestionsTab() {
        main = runner.launch(MainSlidingTabs.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        runner.settle(0);
    }

    /**
     * Overwrites all five text fields on every call, so a later submit sees exactly the values of
     * the last fill; an empty string leaves a field blank.
     */
    private void fill(String question, String right, String wrong1, String wrong2, String wrong3) {
        ((EditText) main.findViewById(R.id.questionText)).setText(question);
        ((EditText) main.findViewById(R.id.correctAnswer)).setText(right);
        ((EditText) main.findViewById(R.id.wrongAnswer1)).setText(wrong1);
        ((EditText) main.findViewById(R.id.wrongAnswer2)).setText(wrong2);
        ((EditText) main.findViewById(R.id.wrongAnswer3)).setText(wrong3);
    }

    /** Types query in the Wikipedia search and taps the first of the stand-in's suggestions. */
    private SearchView chooseArticle(String query) {
        SearchView search = main.findViewById(R.id.wikiSearchView);
        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        field.requestFocus();
        // false sets the text without submitting the query, so the suggestions come up instead of
        // a search.
        search.setQuery(query, false);
        // Waits until the suggestions adapter holds exactly one row, Backend's single match for
        // the query.
        runner.until(() -> search.getSuggestionsAdapter().getCount() == 1);
        // Opens the dropdown by hand so its popup is showing and can be clicked.
        field.showDropDown();
        runner.settle(0);
        // The popup is read from the private field mPopup by reflection, so this helper depends on
        // that field name.
        ListPopupWindow suggestions = ReflectionHelpers.getField(field, "mPopup");
        // performItemClick returns false when the popup is not showing, and the assert then fails.
        assertTrue(suggestions.performItemClick(0));
        return search;
    }

    /**
     * Taps submit, expects the given message as the latest toast, settles for 200 ms, and then
     * checks every service the runner recorded, not only the last one.
     */
    private void submitRefused(int message) {
        main.findViewById(R.id.submitQuestion).performClick();
        assertEquals(main.getString(message), toast());
        // The pause gives any service start time to be recorded before the loop checks.
        runner.settle(200);
        for (Intent started : runner.services) {
            // Matching on the end of the class name makes the check independent of the package.
            assertFalse(started.getComponent().getClassName().endsWith("AddQuestionService"));
        }
    }

    /** The text of the last message shown (MessageUtils shows it in a toast's own view). */
    private static String toast() {
        // Casts the toast's custom view to a TextView. If no toast has been shown yet,
        // getLatestToast gives null and this call throws.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

}
