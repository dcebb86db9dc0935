/*
 * Tests the question-rating card stack in the main activity's questions tab against the Backend.
 * openReview launches the activity once per test, opens the rating side and waits for a new
 * GetReviewQuestions call and visible vote buttons. vote taps a button and waits until
 * ApplicationData.reviewQuestions changes size. Up and down votes collect in the static
 * ApplicationData.upVotes and downVotes buffers, which setUp empties because static state outlives
 * a test. The tests read the bodies the Backend received to see when and what the buffers sent.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * Reviewing other users' questions: the card stack from GetReviewQuestions, swipes as up and down
 * votes, and the vote lists UpdateQuestionsReviewService sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewQuestionTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    /**
     * Launched by the first openReview and reused by later calls in the same test.
     */
    private MainSlidingTabs main;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Zed Tester");
        prefs = new PreferenceHelper(runner.app);
        // process-wide vote buffers a new process starts without
        ApplicationData.upVotes.setLength(0);
        ApplicationData.downVotes.setLength(0);
    }

    @Test
    public void votesOnThreeCardsReachTheBackend() {
        openReview();
        // the explainer on first use
        Dialog explainer = ShadowDialog.getLatestDialog();
        assertTrue(explainer.isShowing());
        // The explainer is recognised by the rate-new-questions label among the visible texts of
        // the screen and its dialog.
        assertTrue(AppRunner.visibleText(main).contains(main.getString(R.string.label_rate_new_questions)));
        explainer.findViewById(R.id.dismissButton).performClick();
        assertFalse(explainer.isShowing());

        assertEquals("Which organ pumps blood around the body?", topCardQuestion());
        // okButton gives an up vote and deleteButton a down vote, as the Backend's record below
        // shows; each vote takes the top card away.
        vote(R.id.okButton);
        assertEquals("Which city is built on more than one hundred small islands in a lagoon?", topCardQuestion());
        vote(R.id.deleteButton);
        vote(R.id.okButton);
        // The votes are held in the buffers, so after three nothing has reached the Backend yet.
        assertTrue(Backend.get().votes().isEmpty());

        // leaving the review tab sends the buffered votes
        main.findViewById(R.id.addQuestion).performClick();
        // The Backend keeps one record per vote; three records mean the whole buffer arrived.
        runner.until(() -> Backend.get().votes().size() == 3);
        // votes() sorts its strings, so the check holds whatever order the Backend stored them in.
        assertEquals("[700001 up, 700002 down, 700003 up]", votes(Backend.get().votes()).toString());
        // The pref holds the id of the last card seen, which the next GetReviewQuestions request
        // sends as lastID.
        assertEquals(700003, prefs.getInt("last_review_question"));

        // the next visit starts after the last card seen, without the explainer
        ShadowDialog.reset();
        // The dialog record was reset just above, so the final check sees only dialogs opened by
        // this second visit.
        openReview();
        assertEquals(700003, lastBody("GetReviewQuestions").get("lastID").getAsInt());
        assertEquals("Which colour do you get by mixing blue and yellow paint?", topCardQuestion());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void voteListsSkipNothingFlushAtTenAndMoreCardsLoadNearTheEnd() throws Exception {
        // twelve questions by another player make 18 to review, two pages of the stand-in's 10
        String writer = Backend.get().addUser("Quiz Writer").token;
        // Posted under the second user's token so they count as another player's questions for the
        // signed-in user.
        for (int i = 1; i <= 12; i++) {
            writeQuestion(writer, "Question number " + i + " from another player?");
        }
        openReview();

        // a skipped card leaves without a vote
        vote(R.id.skipButton);
        // A skip still moves the last-seen pref to the skipped card, yet both buffers stay empty.
        assertEquals(700001, prefs.getInt("last_review_question"));
        assertEquals("", ApplicationData.upVotes.toString() + ApplicationData.downVotes);

        // the tenth up vote sends the list at once; the buffer starts again empty
        for (int i = 0; i < 10; i++) {
            vote(R.id.okButton);
        }
        // Ten up votes trigger a send without leaving the tab, so the Backend holds ten vote
        // records.
        runner.until(() -> Backend.get().votes().size() == 10);
        JsonObject sent = lastBody("UpdateReviewQuestions");
        // The list is the question ids in voting order, each followed by a comma, the last one
        // included.
        assertEquals("700002,700003,700004,700005,700006,700100,700101,700102,700103,700104,", sent.get("upvotes").getAsString());
        assertEquals("", sent.get("downvotes").getAsString());
        // The up buffer is emptied after the send, so later sends carry only new votes.
        assertEquals("", ApplicationData.upVotes.toString());

        // near the end of the first page the next one was asked for after its last card
        assertEquals(700103, lastBody("GetReviewQuestions").get("lastID").getAsInt());
        assertTrue(ids().contains(700111));

        // a down vote, then leaving, sends only what is new
        vote(R.id.deleteButton);
        main.findViewById(R.id.addQuestion).performClick();
        // Eleven records: the ten sent earlier plus this one.
        runner.until(() -> Backend.get().votes().size() == 11);
        sent = lastBody("UpdateReviewQuestions");
        assertEquals("", sent.get("upvotes").getAsString());
        assertEquals("700105,", sent.get("downvotes").getAsString());
    }

    /** Opens the questions tab's review side, as a tap on its button does, and waits for the cards. */
    private void openReview() {
        // The activity is built and switched to the fourth page only on the first call; later
        // calls reuse it.
        if (main == null) {
            main = runner.launch(MainSlidingTabs.class, new Intent());
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
            runner.settle(0);
        }
        // The request count before the tap lets the wait below tell a new GetReviewQuestions call
        // from earlier ones.
        int asked = Backend.get().received("GetReviewQuestions").size();
        main.findViewById(R.id.reviewQuestion).performClick();
        // Runs the child transaction the tap queued, so the card stack's views exist before the
        // layout pass.
        fragment(QuestionsTabFragment.class).getChildFragmentManager().executePendingTransactions();
        // On a device the new card stack is laid out a frame before any answer can come back; the stand-in answers
        // within that frame, so the first layout is done here before the answer is delivered.
        View decor = main.getWindow().getDecorView();
        // Exact specs of the decor's current size and its current bounds force one layout pass
        // without changing any size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
        // Both must hold: the count shows the cards were asked for, the visible buttons show the
        // stack is ready for votes.
        runner.until(() -> Backend.get().received("GetReviewQuestions").size() > asked
                && main.findViewById(R.id.reviewButtons).getVisibility() == View.VISIBLE);
        // the blank first card was swiped away unvoted
        assertTrue(ApplicationData.reviewQuestions.get(0).getId() > 0);
    }

    /** Taps a review button and lets the card fly out. */
    private void vote(int button) {
        // A vote shows as a change in the list's size, whether a card left or more arrived; one
        // settle pass then lets any send or page request start.
        int before = ApplicationData.reviewQuestions.size();
        main.findViewById(button).performClick();
        runner.until(() -> ApplicationData.reviewQuestions.size() != before);
        runner.settle(0);
    }

    private String topCardQuestion() {
        // The stack's selected view is its top card.
        SwipeFlingAdapterView stack = main.findViewById(R.id.frame);
        return ((TextView) stack.getSelectedView().findViewById(R.id.questionText)).getText().toString();
    }

    private List<Integer> ids() {
        // The ids in list order, used to see whether the next page arrived.
        List<Integer> ids = new ArrayList<>();
        for (QuestionData q : ApplicationData.reviewQuestions) {
            ids.add(q.getId());
        }
        return ids;
    }

    private static List<String> votes(List<JsonObject> votes) {
        // Makes "id up" or "id down" per record and sorts the strings; for ids of equal length
        // this order is numeric.
        List<String> list = new ArrayList<>();
        for (JsonObject v : votes) {
            list.add(v.get("questionId").getAsInt() + (v.get("up").getAsBoolean() ? " up" : " down"));
        }
        java.util.Collections.sort(list);
        return list;
    }

    private static JsonObject lastBody(String endpoint) {
        // The body of the endpoint's most recent request; with none received, get throws an index
        // error.
        List<JsonElement> bodies = Backend.get().received(endpoint);
        return bodies.get(bodies.size() - 1).getAsJsonObject();
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Only the activity's top-level fragments are searched, not child fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Another player's question, sent to the stand-in as AddQuestionService sends one. */
    private static void writeQuestion(String token, String question) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("question", question);
        body.addProperty("correctAnswer", "Yes");
        body.addProperty("wrongAnswer1", "No");
        body.addProperty("wrongAnswer2", "Maybe");
        body.addProperty("wrongAnswer3", "Never");
        body.addProperty("category", "general");
        body.addProperty("difficultyLevel", 2);
        body.addProperty("language", "en");
        // The request goes straight to the Backend's URL over HTTP, outside the app, and runs
        // synchronously on the test thread; closing the response frees its connection.
        Request request = new Request.Builder().url(Backend.get().url() + "service1.svc/AddUserQuestion")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        new OkHttpClient().newCall(request).execute().close();
    }

}
