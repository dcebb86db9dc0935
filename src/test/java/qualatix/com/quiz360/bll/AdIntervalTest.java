/*
 * Drives ApplicationData.showAdIfDue directly and tells whether an ad was shown by whether the
 * static lastAdTime moved. The three calls must run in this order: the first relies on the start
 * time still being recent, and the last relies on display_ads having just been turned off.
 */
package qualatix.com.quiz360.bll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import app.game.PreferenceHelper;

/**
 * The interstitial gate ApplicationData keeps: an ad only while display_ads is on, and only once more
 * than 80 s have passed since the last one (or since the app started).
 */
@RunWith(RobolectricTestRunner.class)
public class AdIntervalTest {

    @Test
    public void adsShowOnlyWhileOnAndAfterTheInterval() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper prefs = new PreferenceHelper(context);

        // app start counts as the last ad: none within 80 s
        Date started = ApplicationData.lastAdTime;
        ApplicationData.showAdIfDue(context);
        assertEquals(started, ApplicationData.lastAdTime);

        // past the interval: an ad is shown and the interval starts again
        Date old = new Date(System.currentTimeMillis() - 81_000);
        ApplicationData.lastAdTime = old;
        ApplicationData.showAdIfDue(context);
        // old is now − 81 000 ms, so the bound old + 80 000 is now − 1 000, and only a time reset
        // at the call passes.
        assertTrue(ApplicationData.lastAdTime.getTime() > old.getTime() + 80_000);

        // ads removed: nothing, however long ago the last one was
        prefs.putBoolean("display_ads", false);
        // The same old time is put back, so the preference is the only thing that differs from the
        // case above.
        ApplicationData.lastAdTime = old;
        ApplicationData.showAdIfDue(context);
        assertEquals(old, ApplicationData.lastAdTime);
    }
}
