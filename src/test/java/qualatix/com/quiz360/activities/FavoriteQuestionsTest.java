/*
 * Checks the favourites screen and the favourite buttons of the game-over review. Questions come
 * from the bundled database by id through QuestionsManager, favourites are kept as a
 * comma-separated id list in the favotire_questions preference, and comments go to the recorded
 * Backend, which the tests poll. setUp clears the static question lists, signs in and stores a
 * level and a score; time moves only through advance, which idles the main looper and then
 * settles.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.bll.QuestionsManager;
import qualatix.com.quiz360.model.QuestionData;
import standin.Backend;

/**
 * Favourites: the questions the user marked are listed from the bundled database and a comment posted on
 * one reaches the stand-in and the list; then marking and unmarking in a game's review.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteQuestionsTest {

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner(null);
        // Static lists are cleared so a list left by another test is not reviewed here.
        ApplicationData.answeredQuestions = null;
        ApplicationData.questionStats = null;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        prefs.putInt("user_level", 1);
        prefs.putInt("user_score", 100);
    }

    @Test
    public void favouritesListTheMarkedQuestionsAndAPostedCommentIsListed() {
        // Loads questions 3 and 7 so the checks know their ids and text.
        List<QuestionData> marked = questions("3,7");
        // As the review stored them.
        prefs.putString("favotire_questions", "3,7");
        FavoriteQuestions favourites = runner.launch(FavoriteQuestions.class, new Intent());
        // Polls until the list exists and has laid out a row, since the favourites load in the
        // background.
        runner.until(() -> list(favourites) != null && list(favourites).getChildCount() > 0);
        assertEquals(2, list(favourites).getAdapter().getItemCount());
        String screen = AppRunner.visibleText(favourites);
        assertTrue(screen, screen.contains(marked.get(0).getQuestion()));

        View row = list(favourites).findViewHolderForAdapterPosition(0).itemView;
        int id = marked.get(0).getId();
        row.findViewById(R.id.CommentsButtonLo).performClick();
        runner.until(() -> favourites.findViewById(R.id.loadingCommentsProgress).getVisibility() == View.GONE);
        // With no comments yet, the explain text invites the first comment.
        assertEquals(favourites.getString(R.string.be_the_first_to_comment),
                ((TextView) favourites.findViewById(R.id.writeCommentExplainTextView)).getText().toString());

        EditText comment = favourites.findViewById(R.id.commentEditText);
        comment.requestFocus();
        // Robolectric reports the focused view only when told (a device tracks it itself).
        shadowOf(favourites).setCurrentFocus(comment);
        comment.setText("Learnt this at school");
        // A down and an up at the field's right edge, y 1, make the tap that posts the comment.
        long now = SystemClock.uptimeMillis();
        float x = comment.getRight() - 1;
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        advance(100);
        RecyclerView comments = favourites.findViewById(R.id.commentsRecyclerView);
        // The new comment is listed at once; the Backend poll then confirms it was posted under
        // the signed-in user's name.
        assertEquals(1, comments.getAdapter().getItemCount());
        runner.until(() -> !commentsOn(id).isEmpty());
        assertEquals("Learnt this at school", commentsOn(id).get(0).get("commentText").getAsString());
        assertEquals("Ada Quiz", commentsOn(id).get(0).get("userName").getAsString());
    }

    @Test
    public void aFavouriteUnmarkedInTheReviewIsNotKept() {
        List<QuestionData> asked = questions("3,7,12");
        // Marked used so the review lists all three, at rows 1 to 3.
        for (QuestionData q : asked) {
            q.setUsed(true);
        }
        ApplicationData.answeredQuestions = new ArrayList<>(asked);
        GameOverActivity over = gameOver();
        advance(3000);
        // Rows 1 to 3: marked; row 1 unmarked again.
        row(over, 1).findViewById(R.id.favoriteButton).performClick();
        row(over, 2).findViewById(R.id.favoriteButton).performClick();
        row(over, 3).findViewById(R.id.favoriteButton).performClick();
        // A second tap on row 1 unmarks it, the favourite button toggling.
        row(over, 1).findViewById(R.id.favoriteButton).performClick();
        // Leaving the review is what stores the favourites preference.
        over.onBackPressed();
        runner.settle(0);
        // The stored value is split on commas; a size of 2 also shows that no id was stored twice.
        List<String> kept = Arrays.asList(prefs.getString("favotire_questions").split(","));
        assertTrue(kept.contains(String.valueOf(asked.get(1).getId())));
        assertFalse(kept.contains(String.valueOf(asked.get(0).getId())));
        // each marked question once
        assertEquals(2, kept.size());
    }

    // ---------------------------------------------------------------- helpers

    private List<QuestionData> questions(String ids) {
        // Loads by a comma-separated id list; the callbacks are empty because the result is
        // returned directly, and it is copied into a new list that callers may change.
        List<QuestionData> list = new QuestionsManager() {
            @Override
            public void onDatabaseError() {
            }

            @Override
            public void onLoadFinished() {
            }
        }.loadQuestionsByIds(runner.app, ids);
        return new ArrayList<>(list);
    }

    /** The game-over screen of a failed classic stage, as GamePlay opens it. */
    private GameOverActivity gameOver() {
        Intent intent = new Intent(runner.app, GameOverActivity.class);
        intent.putExtra("noq", 10);
        intent.putExtra("correctAnswers", 0);
        // 30000L keeps the extra a long, the type these tests read timeLeft with.
        intent.putExtra("timeLeft", 30000L);
        intent.putExtra("gameType", 99);
        intent.putExtra("isSuccess", false);
        // A loss on three wrong answers with none right: 3 asked, 0 lives.
        intent.putExtra("questionNumberForDisplay", 3);
        intent.putExtra("numOfLives", 0);
        return runner.launch(GameOverActivity.class, intent);
    }

    private View row(GameOverActivity over, int position) {
        RecyclerView list = over.findViewById(R.id.questionsRecyclerView);
        // Scrolling first makes the row bound; off-screen positions have no view holder.
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(FavoriteQuestions favourites) {
        return favourites.findViewById(R.id.questions_list);
    }

    private static List<JsonObject> commentsOn(int questionId) {
        // Matching comments are copied into a new list, so the list comments() returned is not
        // changed.
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : Backend.get().comments()) {
            if (c.get("questionID").getAsInt() == questionId) {
                list.add(c);
            }
        }
        return list;
    }

    private void advance(long millis) {
        // Idles the looper for the whole span at once, then settles so a started activity becomes
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
