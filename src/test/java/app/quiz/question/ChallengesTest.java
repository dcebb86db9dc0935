/*
 * Runs the daily challenges end to end against Backend through the app runner. It covers the
 * challenges tab on the main screen, the explain dialog that starts a game, a four-in-a-row game
 * won by tapping the right answers, and the game-over screen. Each test first clears the static
 * state in ApplicationData and signs in a user at level 1, stage 1 with 100 points. Score, cache
 * and fetch counts therefore start from known values. The helpers find the tab fragment, scroll
 * rows into view and advance the main looper. tearDown waits for calls still open so that none
 * answers into the next test.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import app.game.GameUtils;
import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.ChallengeGamePlay;
import qualatix.com.quiz360.activities.FourGameActivity;
import qualatix.com.quiz360.activities.GameOverActivity;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.activities.MillionaireActivity;
import qualatix.com.quiz360.bll.ApplicationData;
import qualatix.com.quiz360.model.QuestionData;
import qualatix.com.quiz360.services.RefreshChallengesService;
import standin.Backend;

/**
 * Daily challenges: the challenges tab lists the stand-in's challenges, one is played to its game-over
 * screen and its result reaches the stand-in; then the rules the list and its explain dialog rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    /**
     * Indexed by the correct answer minus one, since QuestionData numbers its correct answer from
     * 1.
     */
    private static final int[] ANSWER_BUTTONS = {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4};

    private AppRunner runner;
    private PreferenceHelper prefs;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        // Process-wide state a new process starts without.
        ApplicationData.challengeList = null;
        ApplicationData.freshChallenges = null;
        ApplicationData.skippedQuestions = null;
        ApplicationData.adsEnabled = false;
        ApplicationData.dailyChallengesUpdated = false;
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        // Level, stage and score are fixed so that a won challenge's 400 points bring the score to
        // exactly 500.
        prefs.putInt("user_level", 1);
        prefs.putInt("user_stage", 1);
        prefs.putInt("user_score", 100);
    }

    @After
    public void tearDown() {
        // Lets the calls still in flight answer within this test.
        runner.awaitCalls();
    }

    @Test
    public void challengesTabListsTheDaysChallengesAndOneIsPlayedToGameOver() throws Exception {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        // Index 4 selects the challenges tab.
        main.setTab(4);
        ChallengesFragment tab = challengesTab(main);
        // Waits for both an adapter and at least one laid-out row, since the list fills only after
        // Backend answers.
        runner.until(() -> list(tab).getAdapter() != null && list(tab).getChildCount() > 0);
        // One row for each challenge Backend serves.
        assertEquals(Backend.get().challenges().size(), list(tab).getAdapter().getItemCount());
        // Each row names its game type (the millionaire, four-in-a-row and master challenge rows) and is open to play.
        for (int type : new int[]{1, 2, 5}) {
            // row scrolls the position into view and runs the looper, so the row's view holder
            // exists before it is read.
            View row = row(tab, position(type));
            // Master challenge rows (type 5) put the game title in the top text, the others in the
            // bottom text.
            String text = ((TextView) row.findViewById(type == 5 ? R.id.topText : R.id.bottomText)).getText().toString();
            assertEquals(GameUtils.getGameTitle(main, type), text);
            assertEquals(View.VISIBLE, row.findViewById(R.id.playButton).getVisibility());
        }

        // Index of the four-in-a-row challenge in the cached list; the test treats it as that
        // row's adapter position too.
        int four = position(2);
        // A tap on the row's Play reaches the row.
        View play = row(tab, four).findViewById(R.id.playButton);
        // The tap point is the button's centre, worked out from its own left, top, width and
        // height.
        AppRunner.tap(row(tab, four), play.getLeft() + play.getWidth() / 2f, play.getTop() + play.getHeight() / 2f);
        advance(100);
        // The dialog's tag ends in the row position, so it is looked up as "challenge_explain_"
        // plus that number.
        ChallengeExplainDialog explain = (ChallengeExplainDialog) tab.getChildFragmentManager()
                .findFragmentByTag("challenge_explain_" + four);
        assertNotNull(explain);
        // The four-in-a-row rules are on screen while the dialog shows.
        assertTrue(AppRunner.visibleText(main).contains(main.getString(R.string.four_game_rules)));
        explain.getView().findViewById(R.id.playButton).performClick();
        // The expand animation, then the 3-2-1 countdown, then the game (whose questions load meanwhile).
        runner.until(() -> ApplicationData.skippedQuestions != null && !ApplicationData.skippedQuestions.isEmpty());
        // Once the questions are in, 5000 ms covers the expand animation and the countdown.
        advance(5000);
        // The cast fails unless the game screen is now in front.
        FourGameActivity game = (FourGameActivity) runner.current();
        // The explain dialog went away as the main screen stopped under the game.
        assertTrue(explain.isRemoving() || !explain.isAdded());

        // Four right answers in a row. Each round reads the private field question by reflection
        // to tap the button for whatever is shown, then waits 1300 ms for the game to move on.
        for (int i = 0; i < 4; i++) {
            QuestionData q = (QuestionData) field(game, "question");
            game.findViewById(ANSWER_BUTTONS[q.getCorrect() - 1]).performClick();
            advance(1300);
        }
        GameOverActivity over = (GameOverActivity) runner.current();
        // isSuccess true and gameType 2 tell the game-over screen that a four-in-a-row challenge
        // was won.
        assertTrue(over.getIntent().getBooleanExtra("isSuccess", false));
        assertEquals(2, over.getIntent().getIntExtra("gameType", -1));

        // The full 400 points of the challenge reach the stand-in.
        runner.until(() -> !Backend.get().challengeResults().isEmpty());
        JsonObject result = Backend.get().challengeResults().get(0);
        // 102 is the id Backend serves for its four-in-a-row challenge.
        assertEquals(102, result.get("challengeID").getAsInt());
        assertEquals(2, result.get("gameType").getAsInt());
        assertEquals(400, result.get("totalPoints").getAsInt());
        // The starting 100 points plus the 400 earned.
        assertEquals(500, prefs.getInt("user_score"));

        // Back on the challenges tab the row shows as played: a check mark instead of the play button.
        over.onBackPressed();
        advance(200);
        // Back on game over returns to the same main screen instance, not a new one.
        assertSame(main, runner.current());
        View played = row(tab, four);
        assertEquals(View.VISIBLE, played.findViewById(R.id.challengeResultIcon).getVisibility());
        assertEquals(View.INVISIBLE, played.findViewById(R.id.playButton).getVisibility());
        // The millionaire row was not played, so it still offers play.
        assertEquals(View.VISIBLE, row(tab, position(1)).findViewById(R.id.playButton).getVisibility());
    }

    @Test
    public void theListIsCachedUntilTheServerExpiryOrARefresh() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        main.setTab(4);
        ChallengesFragment tab = challengesTab(main);
        runner.until(() -> list(tab).getChildCount() > 0);
        // The first view of the tab fetched the list exactly once.
        assertEquals(1, challengeFetches());
        // Valid until the "time-remains" seconds the stand-in sent (the seconds to midnight, at least 60).
        long validFor = prefs.getLong("key_daily_chalenges_valid_until") - System.currentTimeMillis();
        // The lower bound of 50 s leaves room for time spent in the test below the 60 s minimum;
        // the upper bound is one day.
        assertTrue(validFor > 50_000 && validFor <= 24 * 3600 * 1000L);

        // A played challenge is kept in the cache, which the tab's next view reads without asking the server.
        ApplicationData.challengeList.get(0).getChallengeStatus().setStatus(2);
        // The changed list is written to the stored cache and the in-memory copy is dropped, so
        // the next view has to load the list from preferences.
        prefs.putString("key_daily_chalenges", new com.google.gson.Gson().toJson(ApplicationData.challengeList));
        ApplicationData.challengeList = null;
        reload(main, tab);
        // No new fetch, because the stored list is still valid.
        assertEquals(1, challengeFetches());
        // The status 2 set above came back from preferences.
        assertEquals(2, ApplicationData.challengeList.get(0).getChallengeStatus().getStatus());

        // The refresh service asks whether the list changed since the stored update date; it did.
        prefs.putString("key_daily_chalenges_update", "2000-01-01T00:00:00");
        // An update date far in the past is what makes Backend report a change to the refresh
        // service.
        runner.app.startService(new Intent(runner.app, RefreshChallengesService.class));
        // The flag the service sets is what makes the next view fetch instead of reading the
        // cache.
        runner.until(() -> ApplicationData.dailyChallengesUpdated);
        // Keeps the old list object so the wait below can detect its replacement by identity.
        Object cached = ApplicationData.challengeList;
        reload(main, tab);
        runner.until(() -> ApplicationData.challengeList != cached);
        // The second fetch of the list.
        assertEquals(2, challengeFetches());
        // Fetched again, with the played status carried over onto the fresh list.
        assertEquals(2, ApplicationData.challengeList.get(0).getChallengeStatus().getStatus());
        // The second challenge was never played, so it stays at status 0.
        assertEquals(0, ApplicationData.challengeList.get(1).getChallengeStatus().getStatus());

        // Once the cache has expired, the next view fetches again.
        ApplicationData.dailyChallengesUpdated = false;
        // The updated flag was cleared just before, so an expiry one second in the past is the
        // only reason left for a third fetch.
        prefs.putLong("key_daily_chalenges_valid_until", System.currentTimeMillis() - 1000);
        reload(main, tab);
        runner.until(() -> challengeFetches() == 3);
    }

    @Test
    public void theExplainDialogStartsTheGameOfTheChallengesType() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        // The expected screen for each type: 1 is the millionaire game, 2 is four-in-a-row, and
        // both 7 and 3 go to the regular challenge play.
        Class<?>[] expected = {MillionaireActivity.class, FourGameActivity.class, ChallengeGamePlay.class, ChallengeGamePlay.class};
        int[] types = {1, 2, 7, 3};
        // Each dialog gets challenge id 100 plus its index and the same colours, so the started
        // intent can be matched to its round.
        for (int i = 0; i < types.length; i++) {
            ChallengeExplainDialog dialog = ChallengeExplainDialog.newInstance(100 + i, "#2FB36A", "#1F8A4F",
                    "ic_challenges", "Science Sprint", GameUtils.getGameTitle(main, types[i]), types[i], "science");
            dialog.show(main.getSupportFragmentManager(), "explain" + i);
            advance(100);
            // Every type other than 1 and 2 shows the regular rules text.
            String rules = main.getString(types[i] == 1 ? R.string.millionaire_rules
                    : types[i] == 2 ? R.string.four_game_rules : R.string.challenge_regular_rules);
            assertTrue(AppRunner.visibleText(main).contains(rules));
            dialog.getView().findViewById(R.id.playButton).performClick();
            // Idles the looper directly, without settle, so the started activity stays as an
            // intent to inspect instead of being opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(expected[i].getName(), started.getComponent().getClassName());
            assertEquals(100 + i, started.getIntExtra("challengeID", -1));
            assertEquals("#2FB36A", started.getStringExtra("mainColor"));
            // Dismisses the dialog without state checks, so the next round's dialog is the only
            // one showing.
            dialog.dismissAllowingStateLoss();
            advance(100);
        }
    }

    @Test
    public void anApprovedChallengeNotificationShowsItsDialogOnceAndShares() {
        // What the "challengeReview" push notification opens.
        Intent opened = new Intent(runner.app, MainSlidingTabs.class);
        // The extras the notification sets: tab 0, a title, a body and an id.
        opened.putExtra("tabSelect", 0);
        opened.putExtra("title", "Your challenge was approved");
        opened.putExtra("body", "World Capitals is live today");
        opened.putExtra("id", 42);
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, opened);
        advance(100);
        ChallengeApprovedDialog dialog = (ChallengeApprovedDialog) main.getSupportFragmentManager()
                .findFragmentByTag("challenge_approve_dialog");
        assertEquals("Your challenge was approved", dialog.getTitleTv().getText().toString());
        assertEquals("World Capitals is live today", dialog.getMessageTv().getText().toString());

        // Sharing starts a chooser that wraps an ACTION_SEND intent with a stream attached.
        dialog.getView().findViewById(R.id.facebook_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The same notification does not show its dialog again.
        MainSlidingTabs again = runner.launch(MainSlidingTabs.class, opened);
        advance(100);
        // The second launch with the same extras shows no dialog, so something kept from the first
        // launch stops it.
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("challenge_approve_dialog"));
    }

    @Test
    public void aFailedLoadOffersTheRetryInsteadOfSpinning() {
        // Makes Backend fail the Challenges requests, so the tab's single fetch gets an error.
        Backend.get().failing = "Challenges";
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        main.setTab(4);
        ChallengesFragment tab = challengesTab(main);
        runner.until(() -> challengeFetches() == 1);
        // The no-internet group with its retry is shown, while the progress view is hidden.
        runner.until(() -> tab.getView().findViewById(R.id.noInternetGroup).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tab.getView().findViewById(R.id.loadProgressView).getVisibility());
        // A failed load leaves no list cached.
        assertEquals(null, ApplicationData.challengeList);
    }

    /** Builds the tab's view again, as when the user comes back to it. */
    private void reload(MainSlidingTabs main, ChallengesFragment tab) {
        // Detaching and then attaching, each committed at once, destroys the fragment's view and
        // builds it again while keeping the same fragment instance.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        advance(100);
    }

    /**
     * Gives the index of the first challenge of the given game type in the cached list. It throws
     * an AssertionError that names the type when there is none.
     */
    private int position(int gameType) {
        for (int i = 0; i < ApplicationData.challengeList.size(); i++) {
            if (ApplicationData.challengeList.get(i).getGameType() == gameType) {
                return i;
            }
        }
        throw new AssertionError("no challenge of type " + gameType);
    }

    /**
     * Counts GET requests to the challenges path and leaves out refresh calls, so only list loads
     * count: one list load plus one refresh call gives 1.
     */
    private int challengeFetches() {
        int count = 0;
        for (String request : Backend.get().requests()) {
            count += request.startsWith("GET ") && request.contains("/api/Challenges/") && !request.contains("/refresh/") ? 1 : 0;
        }
        return count;
    }

    /**
     * Looks for the tab fragment once. If it is not added yet, it runs the looper for 500 ms and
     * looks again before failing.
     */
    private ChallengesFragment challengesTab(MainSlidingTabs main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChallengesFragment) {
                return (ChallengesFragment) f;
            }
        }
        advance(500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChallengesFragment) {
                return (ChallengesFragment) f;
            }
        }
        throw new AssertionError("no challenges tab");
    }

    private static RecyclerView list(ChallengesFragment tab) {
        return tab.getView().findViewById(R.id.challengesList);
    }

    /**
     * Scrolls first, because RecyclerView only has view holders for positions that are laid out;
     * for any other position findViewHolderForAdapterPosition gives null and this call throws.
     */
    private View row(ChallengesFragment tab, int position) {
        RecyclerView list = list(tab);
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * getDeclaredField only sees fields declared on the exact runtime class, not inherited ones,
     * so the field must be declared on the game screen itself.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Runs the main looper for the given time at once, then opens what the app started. */
    private void advance(long millis) {
        // idleFor moves the paused looper's clock forward and runs everything due by then, such as
        // delayed animations and the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
