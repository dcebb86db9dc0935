/*
 * Checks LevelThresholds for a stored user level of 9. The table holds entries beyond that level,
 * and they rise 600 points a level: 2400 at level 5, 5400 at level 9 and 8400 at level 14.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelThresholdsTest {

    @Test
    public void levelsFollowTheUserLevelAndPointsClimbBy600() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceHelper(context).putInt("user_level", 9);
        // initLevels reads the stored level, so the preference must be written before this call.
        LevelThresholds.initLevels(context, true);

        assertEquals(Integer.valueOf(2400), LevelThresholds.levels.get(5));
        assertEquals(Integer.valueOf(5400), LevelThresholds.levels.get(9));
        assertEquals(Integer.valueOf(8400), LevelThresholds.levels.get(14));

        // 3000 is one 600-point step above the level-5 entry of 2400, and 4000 is further still.
        // The asserts fix that these scores give levels 5 and 6.
        assertEquals(5, LevelThresholds.getLevel(context, 3000, 1));
        assertEquals(6, LevelThresholds.getLevel(context, 4000, 1));
    }
}
