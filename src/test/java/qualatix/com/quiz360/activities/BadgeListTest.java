package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.game.PreferenceHelper;
import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import standin.Backend;

/**
 * Badges: the badge list shows the stand-in's badges in their sections and opens one; then the grouping
 * rule (each earned badge followed by the next one of its series, under fixed section headers).
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeListTest {

    private AppRunner runner;
    private PreferenceHelper prefs;
    private Backend.User user;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        runner.signedIn("Ada Quiz");
        prefs = new PreferenceHelper(runner.app);
        prefs.putString("user_photo", "av105");
        user = Backend.get().userByToken(prefs.getString("app_token"));
        // Rookie (100) and Clever (1,000) earned, Smart (10,000) next.
        user.score = 1500;
    }

    @Test
    public void badgeListShowsTheEarnedBadgesAndOpensOne() {
        // The badges seen before: no new-badge screen pops up by itself.
        prefs.putInt("badge_last_id_seen", 2000);
        BadgeList list = runner.launch(BadgeList.class, new Intent());
        RecyclerView badges = list.findViewById(R.id.badgesRecyclerView);
        runner.until(() -> badges.getAdapter() != null);
        // Lets the list finish loading, after which the progress view is hidden.
        advance(1500);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.badgesProgressView).getVisibility());
        assertEquals("Ada Quiz", ((TextView) list.findViewById(R.id.userName)).getText().toString());
        String title = list.getString(R.string.badge_score_rookie);
        // The section header is followed directly by the Rookie title in the visible text.
        assertTrue(AppRunner.visibleText(list).contains(list.getString(R.string.score_achievements) + "\n" + title));

        // Row 1 is the Rookie badge (row 0 the section header).
        row(badges, 1).performClick();
        advance(100);
        assertTrue(runner.current() instanceof BadgeReceived);
        String shown = AppRunner.visibleText(runner.current());
        assertTrue(shown, shown.contains(title));
        assertTrue(shown.contains(list.getString(R.string.all_time_score_rookie_desc)));

        // A locked badge (row 3, Smart) opens nothing.
        runner.current().finish();
        // Smart is not earned at a score of 1500, so tapping it opens nothing and the list stays
        // current.
        row(badges, 3).performClick();
        advance(100);
        assertTrue(runner.current() instanceof BadgeList);
    }

    @Test
    public void badgesAreGroupedUnderSectionsWithTheirNextBadge() {
        BadgeList list = runner.launch(BadgeList.class, new Intent());
        RecyclerView badges = list.findViewById(R.id.badgesRecyclerView);
        runner.until(() -> badges.getAdapter() != null);
        // Header rows, then each earned badge followed by the next of its series (or the first, locked, one).
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = badges.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row is bound into a fresh holder, so all rows are read whatever is on screen;
            // view type 1 is a section header, read from group_header, and other rows are read
            // from badgeHeader.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(list), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            int id = adapter.getItemViewType(i) == 1 ? R.id.group_header : R.id.badgeHeader;
            rows.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        expected.add(list.getString(R.string.score_achievements));
        // The thresholds are formatted with grouping separators, so 1000 is passed as "1,000".
        expected.add(list.getString(R.string.badge_score_rookie, "100"));
        expected.add(list.getString(R.string.badge_score_clever, "1,000"));
        expected.add(list.getString(R.string.badge_score_smart, "10,000"));
        expected.add(list.getString(R.string.leaderboard_achievements));
        // Ranked among the seeded players between 11 and 100: Top 1000 and Top 100 earned, Top 10 next.
        expected.add(list.getString(R.string.badge_rank_1000, "1,000"));
        expected.add(list.getString(R.string.badge_rank_100, "100"));
        expected.add(list.getString(R.string.badge_rank_10, "10"));
        expected.add(list.getString(R.string.creative_achievements));
        expected.add(list.getString(R.string.badge_author_1, "1"));
        // Nothing earned yet in the questions and votes series (groups 6 and 7): their first badges.
        expected.add(list.getString(R.string.badge_reviewer_10, "10"));
        assertEquals(expected, rows);

        // The newest earned badge not seen before opens by itself, once.
        advance(1500);
        assertTrue(runner.current() instanceof BadgeReceived);
        assertEquals(1102, prefs.getInt("badge_last_id_seen"));
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out.
     */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper for the given time at once, then what the app started. */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle(0);
    }

}
