/*
 * Launches the TRIVIA360 splash activity with a MAIN intent and checks where it hands over.
 * Without a signed-in user it goes to Login; with one it goes to MainSlidingTabs, which shows five
 * tabs and the user's name. The Backend singleton is reset before each test so no earlier state
 * carries over. The splash itself must be finishing in both cases.
 */
package qualatix.com.quiz360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qualatix.com.quiz360.AppRunner;
import qualatix.com.quiz360.R;
import qualatix.com.quiz360.customviews.SlidingTabLayout;

/** The launcher's two branches: Login without a signed-in user, the main screen with one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private AppRunner runner;

    @Before
    public void setUp() {
        runner = new AppRunner(null);
        standin.Backend.get().reset();
    }

    @Test
    public void withoutUserTheLauncherOpensLoginAndCloses() {
        TRIVIA360 splash = runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_MAIN));
        // Lets pending work run before the current activity is checked; the signed-in case settles
        // for 600 ms instead.
        runner.settle(400);

        assertTrue(runner.current() instanceof Login);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withSignedInUserTheLauncherOpensTheMainScreenWithFiveTabs() {
        runner.signedIn("Ada Quiz");
        TRIVIA360 splash = runner.launch(TRIVIA360.class, new Intent(Intent.ACTION_MAIN));
        runner.settle(600);

        Activity main = runner.current();
        assertTrue(main instanceof MainSlidingTabs);
        // back from the main screen leaves the app, not the splash
        assertTrue(splash.isFinishing());
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        SlidingTabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // SlidingTabLayout holds its tab views in its first child, so that child's count is the
        // number of tabs.
        assertEquals(5, ((android.view.ViewGroup) tabs.getChildAt(0)).getChildCount());
        assertTrue(AppRunner.visibleText(main).contains("Ada Quiz"));
    }
}
