/*
 * Holds a shared level-to-points table and maps points to a level. initLevels fills the table
 * under a lock with fixed values for levels 1 to 5, then six levels starting at max(user_level, 6)
 * at level * 600; for example, user_level 9 adds levels 9 to 14 at 5400 to 8400. force refills
 * without clearing. getLevel ignores the table and applies the same level * 600 rule.
 */
package app.game;

import android.content.Context;

import java.util.TreeMap;

public class LevelThresholds {
  
    public static TreeMap<Integer, Integer> levels = new TreeMap<>();
    static Object lock = new Object();
    
    public static void initLevels(Context context, boolean force)
    {
        synchronized(lock) {
        if (levels == null || levels.size() == 0 || force) {
            PreferenceHelper prefs = new PreferenceHelper(context);
            int userLevel = prefs.getInt("user_level");

            levels.put(1, 0);
            levels.put(2, 400);
            levels.put(3, 800);
            levels.put(4, 1600);
            levels.put(5, 2400);

            // from level 6 on, each level needs level * 600 points
            int startLevel = userLevel < 6 ? 6 : userLevel;

            for (int level = startLevel; level <= startLevel + 5; level++) {
                levels.put(level, level * 600);
            }
        }
        }

    }

    public static int getLevel(Context context, int points, int defaultLevel) {
        // defaultLevel is returned once the level passes 10000
        int level = 5;
        int threshold = 2400;

        // Example: 3700 points passes 3600 (level 6), stops at 4200 (level 7) and returns 6; 2400
        // or fewer points return 4.
        while(points > threshold){
            level++;
            threshold = level * 600;

            if(level > 10000)
                return defaultLevel;
        }
        return level - 1;
    }

}
