/*
 * Drives the leaderboard tab of MainSlidingTabs under Robolectric against Backend. Each test signs
 * a user in through AppRunner, seeds scores or players at Backend, and opens the tab with
 * openLeaderboard. It then waits with runner.until for the texts the tab shows once its
 * GetLeaderboard replies arrive. text reads labels from whichever LeaderboardFragment has a view,
 * and last picks the newest request body Backend recorded for an endpoint, so the tests can check
 * what the tab asked for. setUp must run first, and tearDown restores the JVM default time zone
 * that the countdown test replaces.
 */
package app.quiz.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.TimeZone;

import cn.iwgang.countdownview.CountdownView;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.activities.MainSlidingTabs;
import qualatix.com.quiz360.services.UpdateScoreService;
import standin.Backend;

/**
 * The leaderboard tab against the backend stand-in: the top lists of each period and scope, the user's
 * own rank and row, the page around the user, the reset countdowns.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    private Backend.User me;
    /**
     * Captured when the test instance is built, so tearDown can put back the zone that
     * countdownsRunToTheNextNewYorkReset replaces with UTC.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Zed Tester");
        prefs = new PreferenceHelper(runner.app);
        // What Login and GetUserCountry leave for a new user (the stand-in's default country is Canada).
        prefs.putString("user_country", "Canada");
        // Finds the Backend record of the signed-in user by the token that sign-in stored in
        // preferences; the tests change that record's country and score directly.
        me = Backend.get().userByToken(prefs.getString("app_token"));
        // Keeps the Backend record's country equal to the preference, so the country-only lists
        // include the user.
        me.country = "Canada";
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault changes the zone for the whole JVM, so it is restored after every
        // test; otherwise later tests would run in UTC.
        TimeZone.setDefault(zone);
    }

    @Test
    public void tabListsThePlayersWithTheUsersRankAndSwitchesPeriodAndScope() {
        // A finished classic game: the score UpdateScoreService posts as GameOverActivity starts it.
        prefs.putInt("user_score", 1200);
        runner.app.startService(new Intent(runner.app, UpdateScoreService.class).putExtra("points", 1200)
                .putExtra("correctAnswers", 10).putExtra("level", 1).putExtra("numberOfQuestions", 10).putExtra("stage", 1));
        // The service posts asynchronously, so the test waits until Backend holds exactly one
        // score before opening the tab; otherwise the first lists could miss the 1,200 points.
        runner.until(() -> Backend.get().scores().size() == 1);

        MainSlidingTabs main = openLeaderboard();
        // all time, global: the seed's best three, and the user 12th of 13 (1,200 points, above 740 only)
        runner.until(() -> "12".equals(text(main, R.id.positionTv)));
        assertTopThree(main, "91,230", "64,020", "48,210");
        // The user's row shows the score without grouping, while the top three are formatted with
        // thousands separators.
        assertEquals("1200", text(main, R.id.scoreTv));
        // the rank tooltip, once
        assertTrue(prefs.getBoolean("leaderboard_tooltip", false));

        // last 24 hours: the game's 1,200 points are second of the day
        main.findViewById(R.id.dailyButton).performClick();
        runner.until(() -> "2".equals(text(main, R.id.positionTv)));
        assertTopThree(main, "1,320", "1,200", "1,100");

        // the user's country only (Canada: Maya 950, Sam 500 and the user)
        main.findViewById(R.id.buttonLocalGlobal).performClick();
        runner.until(() -> "1".equals(text(main, R.id.positionTv)));
        assertTopThree(main, "1,200", "950", "500");

        // weekly keeps the local scope
        main.findViewById(R.id.weeklyButton).performClick();
        runner.until(() -> "3".equals(text(main, R.id.positionTv)));
        assertTopThree(main, "6,120", "2,050", "1,200");
        // The newest GetLeaderboard body is the weekly country-only request: period 6 and the
        // country from preferences, which shows that the scope survived the period change.
        JsonObject last = last(Backend.get().received("GetLeaderboard"));
        assertEquals(6, last.get("period").getAsInt());
        assertEquals("Canada", last.get("country").getAsString());

        // to the challenges tab and back: the pager makes the tab's view anew, which shows the list loaded before,
        // the user's rank and the weekly countdown
        int loads = Backend.get().received("GetLeaderboard").size();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(4, false);
        runner.settle(0);
        pager.setCurrentItem(2, false);
        assertTopThree(main, "6,120", "2,050", "1,200");
        // The request count is unchanged, so the new view filled its list from data kept across
        // view creation rather than from a new GetLeaderboard call.
        assertEquals(loads, Backend.get().received("GetLeaderboard").size());
        runner.until(() -> "3".equals(text(main, R.id.positionTv)));
        CountdownView daily = main.findViewById(R.id.timeLeft);
        CountdownView weekly = main.findViewById(R.id.timeLeftWeekly);
        // Which countdown shows depends on the current New York time (see
        // countdownsRunToTheNextNewYorkReset), so either is accepted, as long as exactly one is
        // visible and still running.
        CountdownView shown = daily.getVisibility() == View.VISIBLE ? daily : weekly;
        assertEquals(View.INVISIBLE, (shown == daily ? weekly : daily).getVisibility());
        assertTrue(shown.getRemainTime() > 0);
    }

    @Test
    public void ownRowOpensThePageAroundTheUserWithTheRowMarked() {
        // 60 more players put the user (1,200 points) at 72 of 73, past the first page of 50
        for (int i = 0; i < 60; i++) {
            // Scores of 20,000 to 20,059 all beat the user's 1,200, which moves the rank from 12
            // to 72.
            Backend.get().addUser("Player " + i).score = 20000 + i;
        }
        me.score = 1200;
        MainSlidingTabs main = openLeaderboard();
        runner.until(() -> "72".equals(text(main, R.id.positionTv)));
        RecyclerView list = main.findViewById(R.id.leaderboardRecyclerView);
        runner.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // the first page (offset 0) from the top: the top-three block and places 4 to 50
        assertEquals(0, last(Backend.get().received("GetLeaderboard")).get("offset").getAsInt());
        // 48 items for places 1 to 50: one item holds the top-three block and 47 rows hold places
        // 4 to 50.
        assertEquals(48, list.getAdapter().getItemCount());
        // Kept so the test can tell when the page around the user replaces this adapter, and that
        // refresh brings back this same instance.
        RecyclerView.Adapter<?> topList = list.getAdapter();

        main.findViewById(R.id.userRankLo).performClick();
        runner.until(() -> list.getAdapter() != topList);
        JsonObject asked = last(Backend.get().received("GetUserTopScoresOffset"));
        // The request carries the rank and score shown in the user's row, together with rankType
        // 1.
        assertEquals(72, asked.get("rank").getAsInt());
        assertEquals(1, asked.get("rankType").getAsInt());
        assertEquals(1200, asked.get("score").getAsInt());
        // places 62 to 73, scrolled to the user's row, which alone is marked
        assertEquals(12, list.getAdapter().getItemCount());
        // Lets the scroll to the user's row and the layout finish, so that row is among the list's
        // attached children.
        runner.settle(100);
        View mine = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row's background is a plain ColorDrawable, so its color tells the marked row
            // apart from the others.
            int color = ((ColorDrawable) row.findViewById(R.id.itemLo).getBackground()).getColor();
            if ("72".equals(((TextView) row.findViewById(R.id.positionTv)).getText().toString())) {
                mine = row;
                assertEquals(Color.rgb(218, 89, 139), color);
                assertEquals("Zed Tester", ((TextView) row.findViewById(R.id.nameTv)).getText().toString());
            } else {
                assertEquals(Color.rgb(242, 120, 167), color);
            }
        }
        assertNotNull("the user's row is on screen", mine);

        // the refresh button goes back to the top list
        View refresh = main.findViewById(R.id.floatingActionButton);
        // The refresh button is visible only while the page around the user replaces the top list.
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        runner.settle(100);
        assertEquals(topList, list.getAdapter());
        assertEquals(View.INVISIBLE, refresh.getVisibility());
    }

    @Test
    public void countdownsRunToTheNextNewYorkReset() {
        // New York is hours away from UTC, so a countdown computed in the device zone instead of
        // New York would miss by hours and fail assertAbout.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainSlidingTabs main = openLeaderboard();
        CountdownView daily = main.findViewById(R.id.timeLeft);
        CountdownView weekly = main.findViewById(R.id.timeLeftWeekly);
        // all time never resets
        assertEquals(View.INVISIBLE, daily.getVisibility());
        assertEquals(View.INVISIBLE, weekly.getVisibility());

        main.findViewById(R.id.dailyButton).performClick();
        runner.settle(0);
        // Taken right after the click settles, so the expected reset and the view's remaining time
        // are measured within seconds of each other.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
        assertEquals(View.VISIBLE, daily.getVisibility());
        assertEquals(View.INVISIBLE, weekly.getVisibility());
        // The daily reset is 23:59:59 New York time today; for example, at 20:00:00 New York the
        // expected remainder is 14,399,000 ms.
        assertAbout(millisTo(now, now.with(LocalTime.of(23, 59, 59))), daily.getRemainTime());

        main.findViewById(R.id.weeklyButton).performClick();
        runner.settle(0);
        now = ZonedDateTime.now(ZoneId.of("America/New_York"));
        // nextOrSame keeps today when it is already Sunday, so on a Sunday the target is that
        // night's 23:59:59 and the remainder is under a day.
        long toSunday = millisTo(now, now.with(TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SUNDAY))
                .with(LocalTime.of(23, 59, 59)));
        // under a day left (a New York Sunday), the daily-style countdown shows the weekly reset
        CountdownView shown = toSunday < 24 * 3600 * 1000L ? daily : weekly;
        CountdownView hidden = shown == daily ? weekly : daily;
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.INVISIBLE, hidden.getVisibility());
        assertAbout(toSunday, shown.getRemainTime());

        main.findViewById(R.id.allTimeButton).performClick();
        // Switching to all time hides both countdowns at once; these checks run without a settle.
        assertEquals(View.INVISIBLE, daily.getVisibility());
        assertEquals(View.INVISIBLE, weekly.getVisibility());
    }

    /**
     * Launches the main screen, selects page 2 and settles, then asserts that a
     * LeaderboardFragment is resumed so that later lookups through text find its view.
     */
    private MainSlidingTabs openLeaderboard() {
        MainSlidingTabs main = runner.launch(MainSlidingTabs.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        runner.settle(0);
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The OR keeps any earlier match, so a single resumed LeaderboardFragment anywhere in
            // the list is enough.
            shown |= f instanceof LeaderboardFragment && f.isResumed();
        }
        assertTrue(shown);
        return main;
    }

    private void assertTopThree(MainSlidingTabs main, String first, String second, String third) {
        // Polls instead of asserting once, because the three place labels change only after a
        // GetLeaderboard reply arrives.
        runner.until(() -> first.equals(text(main, R.id.scoreTvFirstPlace)) && second.equals(text(main, R.id.scoreTvSecondPlace))
                && third.equals(text(main, R.id.scoreTvThirdPlace)));
    }

    private static long millisTo(ZonedDateTime now, ZonedDateTime reset) {
        // Subtracting epoch milliseconds compares the two instants, so zone and daylight-saving
        // offsets cancel out.
        return reset.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
    }

    private static void assertAbout(long expected, long actual) {
        // Allows 5 seconds either way, to cover the time between building the expected reset and
        // the view reading its remaining time.
        assertTrue("expected about " + expected + " ms, was " + actual, Math.abs(expected - actual) < 5000);
    }

    /** A text of the tab; the user's position, score and level are looked up in the user's own row at the foot. */
    private static String text(MainSlidingTabs main, int id) {
        // Returns the text from the first LeaderboardFragment that has a view, or null while none
        // has one or the id is absent; callers waiting with until treat null as not yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeaderboardFragment && f.getView() != null) {
                View root = f.getView();
                if (id == R.id.positionTv || id == R.id.scoreTv) {
                    root = root.findViewById(R.id.userRankLo);
                }
                TextView view = root.findViewById(id);
                return view == null ? null : view.getText().toString();
            }
        }
        return null;
    }

    private static JsonObject last(List<JsonElement> bodies) {
        // Fails when the endpoint has no recorded body; otherwise the newest body is the request
        // the tab sent most recently.
        assertFalse(bodies.isEmpty());
        return bodies.get(bodies.size() - 1).getAsJsonObject();
    }

}
