/*
 * Exercises the small screens reached from the main drawer and from the game-over review, against
 * the in-process Backend, which records the ideas and reports sent. Drawer rows are picked by
 * position (7 idea, 8 about, 9 privacy), so reordering the drawer breaks these tests. Validation
 * messages are read from the latest toast. advance idles the main looper for a given span and then
 * settles the runner; it is used to pass delays, such as the one after which the idea screen
 * closes. setUp clears the static question lists and signs in with profile values that the screens
 * show or send.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * The smaller screens: submit an idea, report a question, search Wikipedia from the game-over review, and
 * the privacy and about rows of the drawer; with the idea and report checks.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null);
        // Both lists are static, and one of these tests sets answeredQuestions itself, so each
        // test starts from null.
        ApplicationData.answeredQuestions = null;
        ApplicationData.questionStats = null;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        prefs.putString("user_photo", "av105");
        // The idea screen sends this country along with the idea.
        prefs.putString("user_country", "Canada");
        prefs.putInt("user_level", 1);
        prefs.putInt("user_score", 100);
    }

    @Test
    public void anIdeaFromTheDrawerReachesTheBackendAndAnEmptyOneIsRefused() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        Activity idea = drawerRow(main, 7);
        assertTrue(idea instanceof SubmitIdeaActivity);
        idea.findViewById(R.id.submitButton).performClick();
        // An empty idea only shows this prompt; 3.5 s later nothing has reached the Backend and
        // the screen is still open.
        assertEquals(idea.getString(R.string.write_your_idea), toastText());
        advance(3500);
        assertTrue(Backend.get().ideas().isEmpty());
        assertTrue(!idea.isFinishing());

        ((EditText) idea.findViewById(R.id.messageEditText)).setText("A music round with sound clips");
        ((EditText) idea.findViewById(R.id.emailEditText)).setText("ada@example.com");
        idea.findViewById(R.id.submitButton).performClick();
        // The thanks toast shows on the click itself, before the Backend has the idea, hence the
        // wait that follows.
        assertEquals(idea.getString(R.string.add_question_thanks), toastText());
        runner.until(() -> !Backend.get().ideas().isEmpty());
        JsonObject sent = Backend.get().ideas().get(0);
        assertEquals("A music round with sound clips", sent.get("idea").getAsString());
        assertEquals("ada@example.com", sent.get("email").getAsString());
        assertEquals("Canada", sent.get("country").getAsString());
        // After a successful submit the screen closes by itself, and 3100 ms of looper time is
        // enough for that.
        advance(3100);
        assertTrue(idea.isFinishing());
    }

    @Test
    public void aReportNeedsAReasonAndReachesTheBackendWithTheQuestion() {
        Intent intent = new Intent(runner.app, ReportQuestionActivity.class);
        // The report must carry back this id; the snapshot extras give the question and its four
        // answers as they were shown.
        intent.putExtra("id", 7);
        intent.putExtra("question", "Which country won the first FIFA World Cup in 1930?");
        intent.putExtra("answer", "Uruguay");
        intent.putExtra("questionSnapshot", "Which country won the first FIFA World Cup in 1930?");
        intent.putExtra("ans1Snapshot", "Uruguay");
        intent.putExtra("ans2Snapshot", "Brazil");
        intent.putExtra("ans3Snapshot", "Italy");
        intent.putExtra("ans4Snapshot", "Argentina");
        ReportQuestionActivity report = runner.launch(ReportQuestionActivity.class, intent);
        String[] reasons = report.getResources().getStringArray(R.array.report_question_reason);
        // Parallel arrays: reasons holds the values sent and shown the texts displayed; shown[0]
        // is also the toast for a missing reason.
        String[] shown = report.getResources().getStringArray(R.array.report_question_reason_display);

        report.findViewById(R.id.submitButton).performClick();
        assertEquals(shown[0], toastText());
        advance(3500);
        assertTrue(Backend.get().reports().isEmpty());

        // The reason is picked from the opened list.
        Spinner reason = report.findViewById(R.id.reasonDdl);
        // Opens the list before choosing index 1, since index 0 only prompts for a reason, as the
        // toast above shows.
        reason.performClick();
        advance(100);
        reason.setSelection(1);
        advance(100);
        // Choosing this reason reveals the suggestion field that is filled in below.
        assertEquals(View.VISIBLE, report.findViewById(R.id.suggestEditContainer).getVisibility());
        ((EditText) report.findViewById(R.id.messageEditText)).setText("Two answers look right");
        ((EditText) report.findViewById(R.id.suggestEditText)).setText("Uruguay (1930)");
        ((TextView) report.findViewById(R.id.emailEditText)).setText("ada@example.com");
        report.findViewById(R.id.submitButton).performClick();
        runner.until(() -> !Backend.get().reports().isEmpty());
        JsonObject sent = Backend.get().reports().get(0);
        assertEquals(7, sent.get("id").getAsInt());
        assertEquals(reasons[1], sent.get("reason").getAsString());
        assertEquals("Two answers look right", sent.get("message").getAsString());
        assertEquals("Uruguay (1930)", sent.get("suggestion").getAsString());
        // ans2 is taken from the ans2Snapshot extra.
        assertEquals("Brazil", sent.get("ans2").getAsString());
        assertEquals("Which country won the first FIFA World Cup in 1930?", sent.get("question").getAsString());
    }

    @Test
    public void aWikipediaSearchReturnsTheChosenArticleToTheReview() {
        // Loads the questions with ids 3 and 7 using no-op callbacks; the result goes into a new
        // list that becomes answeredQuestions.
        List<QuestionData> asked = new ArrayList<>(new QuestionsManager() {
            @Override
            public void onDatabaseError() {
            }

            @Override
            public void onLoadFinished() {
            }
        }.loadQuestionsByIds(runner.app, "3,7"));
        for (QuestionData q : asked) {
            // Each question is marked used and its Wikipedia value emptied, so the article shown
            // later can only come from the search.
            q.setUsed(true);
            q.setWikipedia("");
        }
        ApplicationData.answeredQuestions = asked;
        Intent intent = new Intent(runner.app, GameOverActivity.class);
        intent.putExtra("noq", 10);
        intent.putExtra("gameType", 99);
        intent.putExtra("isSuccess", false);
        intent.putExtra("questionNumberForDisplay", 2);
        GameOverActivity over = runner.launch(GameOverActivity.class, intent);
        // Gives the game-over screen 3 s of looper time before its list is used.
        advance(3000);
        row(over, 1).findViewById(R.id.wikiSearchView).performClick();
        advance(100);
        SearchWikipedia search = (SearchWikipedia) runner.current();

        ((EditText) search.findViewById(R.id.wikiSearchView)).setText("Marie");
        RecyclerView results = search.findViewById(R.id.resultsRV);
        // Waits until the results list has an adapter and at least one bound row.
        runner.until(() -> results.getAdapter() != null && results.getChildCount() > 0);
        assertTrue(AppRunner.visibleText(search).contains("Marie Curie"));
        // Tapping the first result finishes the search at once and returns the chosen article to
        // the review.
        results.getChildAt(0).performClick();
        assertTrue(search.isFinishing());

        // The result goes back to the review, whose row shows the chosen article.
        advance(100);
        // The row is fetched again after the advance so that it shows the result that was
        // returned.
        TextView title = row(over, 1).findViewById(R.id.articleTitle);
        assertEquals("Marie Curie", title.getText().toString());
    }

    @Test
    public void thePrivacyAndAboutRowsOpenTheirScreens() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        Activity browser = drawerRow(main, 9);
        assertTrue(browser instanceof InternalBrowser);
        WebView page = browser.findViewById(R.id.webView);
        // The browser loads exactly the link extra it was started with.
        assertEquals(browser.getIntent().getStringExtra("link"), shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
        // Finished so that runner.current gives back the main screen before the next row is
        // tapped.
        browser.finish();

        Activity about = drawerRow(main, 8);
        assertTrue(about instanceof AboutUs);
        assertTrue(AppRunner.visibleText(about).contains(about.getString(R.string.app_name)));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps a row of the main screen's drawer and returns the screen it opened. */
    private Activity drawerRow(MainSlidingTabs main, int position) {
        ListView drawer = main.findViewById(R.id.drawerItemsListView);
        // performItemClick needs a row view; getView builds one from the adapter for that
        // position, so the drawer doesn't have to be opened first.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        advance(100);
        return runner.current();
    }

    private View row(GameOverActivity over, int position) {
        RecyclerView list = over.findViewById(R.id.questionsRecyclerView);
        list.scrollToPosition(position);
        advance(100);
        // Null until the scrolled-to row is laid out, which is why the advance above is needed.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String toastText() {
        // Expects the latest toast's view to be a TextView; a toast with another view makes this
        // cast throw.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private void advance(long millis) {
        // Runs the main looper's tasks due within the span, then settles the runner with no
        // further time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
