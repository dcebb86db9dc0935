/*
 * Static helpers that compute the time left until the end of the New York calendar day, display
 * titles for numeric game ids, a random pair of opponent ids, and a random four-way split of 100
 * round points. The methods share no state. Apart from getGameTypeName delegating to getGameTitle,
 * none calls another. The random helpers create a new Random on every call, so repeated calls give
 * different results.
 */
package app.game;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import qualatix.com.quiz360.R;

public class GameUtils {
    /**
     * Returns milliseconds from now until 23:59:59 of the current New York date. The integer
     * division truncates both UTC offsets to whole hours, so a +5:30 zone counts as 5.
     */
    public static long getMillisUntilEndOfDay() {
        long nyOffset = TimeZone.getTimeZone("America/New_York").getOffset(System.currentTimeMillis()) / 3600000;
        long currentOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        // Hours the device clock runs ahead of New York. With the device at UTC+2 and New York at
        // UTC-5, this gives 7.
        int nowHoursBar = (int) currentOffset - (int) nyOffset;

        Calendar tillDate = Calendar.getInstance();
        Date date = new Date();
        Calendar tillTimedate = Calendar.getInstance();
        tillTimedate.setTime(date);
        // Shifts the current time back by that difference so its calendar fields read New York
        // wall-clock time. In the example, local 10:00 becomes 03:00.
        tillTimedate.add(Calendar.HOUR_OF_DAY, -nowHoursBar);

        tillDate.set(Calendar.SECOND, 59);
        tillDate.set(Calendar.HOUR_OF_DAY, 23);
        tillDate.set(Calendar.MINUTE, 59);
        // The date fields come from the shifted calendar, so the target is the end of New York's
        // day rather than the device's. Milliseconds are never set and keep their current value.
        tillDate.set(Calendar.MONTH, tillTimedate.get(Calendar.MONTH));
        tillDate.set(Calendar.DATE, tillTimedate.get(Calendar.DATE));
        tillDate.set(Calendar.YEAR, tillTimedate.get(Calendar.YEAR));

        // Both times are on the same shifted scale, so the difference is the New York time left.
        // In the example, 23:59:59 minus 03:00 is about 20 hours 59 minutes.
        return tillDate.getTime().getTime() - tillTimedate.getTime().getTime();
    }

    /**
     * Gives the same result as getGameTitle for the same id.
     */
    public static String getGameTypeName(android.content.Context context, int gameType) {
        return getGameTitle(context, gameType);
    }

    /**
     * Ids 1 to 8 map to titles, some read from string resources and some as fixed upper-case
     * English text. Any other id returns an empty string.
     */
    public static String getGameTitle(android.content.Context context, int gameId) {
        if (gameId == 1) // Millionaire
        {
            return context.getResources().getString(R.string.millionaire_challenge_title);
        } else if (gameId == 2) {
            return context.getString(R.string.four_in_a_row);
        } else if (gameId == 3) {
            return "SPEED TRIVIA";
        } else if (gameId == 4) {
            return "CLASSIC TRIVIA";
        } else if (gameId == 5) {
            return context.getString(R.string.master_challenge);
        } else if (gameId == 6) {
            return context.getString(R.string.flags_challenge);
        } else if (gameId == 7) {
            return "EXPERT CHALLENGE";
        } else if (gameId == 8) {
            return context.getString(R.string.true_or_false_challenge);
        }

        return "";
    }

    /**
     * For game ids 1 to 4, the other three ids form the pool. One is drawn at random and the two
     * left are returned, so each of the three possible pairs is equally likely. For example, id 1
     * drawing 3 returns {2, 4}. Any other id returns null.
     */
    public static int[] getOpponentIndices(int gameId) {
        int[] opponentsIndices = null;
        if (gameId == 1) {
            int[] ids = {2, 3, 4};

            Random r = new Random();
            int oppenentId = ids[r.nextInt(3)];

            if (oppenentId == 2) {
                opponentsIndices = new int[]{3, 4};
            } else if (oppenentId == 3) {
                opponentsIndices = new int[]{2, 4};
            } else if (oppenentId == 4) {
                opponentsIndices = new int[]{2, 3};
            }
        } else if (gameId == 2) {
            int[] ids = {1, 3, 4};

            Random r = new Random();
            int oppenentId = ids[r.nextInt(3)];

            if (oppenentId == 1) {
                opponentsIndices = new int[]{3, 4};
            } else if (oppenentId == 3) {
                opponentsIndices = new int[]{1, 4};
            } else if (oppenentId == 4) {
                opponentsIndices = new int[]{1, 3};
            }
        } else if (gameId == 3) {
            int[] ids = {1, 2, 4};

            Random r = new Random();
            int oppenentId = ids[r.nextInt(3)];

            if (oppenentId == 1) {
                opponentsIndices = new int[]{2, 4};
            } else if (oppenentId == 2) {
                opponentsIndices = new int[]{1, 4};
            } else if (oppenentId == 4) {
                opponentsIndices = new int[]{1, 2};
            }
        } else if (gameId == 4) {
            int[] ids = {1, 2, 3};

            Random r = new Random();
            int oppenentId = ids[r.nextInt(3)];

            if (oppenentId == 1) {
                opponentsIndices = new int[]{2, 3};
            } else if (oppenentId == 2) {
                opponentsIndices = new int[]{1, 3};
            } else if (oppenentId == 3) {
                opponentsIndices = new int[]{1, 2};
            }
        }

        return opponentsIndices;
    }

    /**
     * Produces four scores that sum to 100, one per player. The slot chosen by userStatus (1 to 4)
     * holds the first score drawn, and any other status returns four zeros.
     */
    public static int[] generateRoundScores(int roundNumber, int userStatus) {
        int beforeLastScore = 0;
        int testScoreTotal = 0;
        int finalScore = 0;
        int numCorrect = 0;

        // numCorrect grows by one every two rounds: round 0 or 1 gives 1, and round 4 gives 3.
        if (roundNumber == 0) {
            numCorrect = 1;
        } else {
            numCorrect = (roundNumber / 2) + 1;
        }

        int remaining = (16 - numCorrect) * 3;
        // Algebraically, max equals 50 + numCorrect, so finalScore falls in remaining..98 -
        // 2*numCorrect. For numCorrect 1, that range is 45..96.
        int max = 100 - ((numCorrect + 1) * 2) - remaining;

        Random random = new Random();
        finalScore = random.nextInt(max + 1) + remaining;
        testScoreTotal = finalScore;
        // Points left for the other three players. A finalScore of 60 leaves a rest of 40.
        int rest = 100 - finalScore;
        beforeLastScore = random.nextInt(rest + 1);

        int rest2 = rest - beforeLastScore;
        int beforeBeforeLastScore = 0;
        // When rest2 is 0, the third score stays 0 and no draw is made.
        if (rest2 > 0) {
            beforeBeforeLastScore = random.nextInt(rest2 + 1);
        }

        // The fourth score takes whatever is left, which keeps the total at exactly 100. For
        // example, rest 40 with draws of 25 and 10 leaves 5.
        int rest3 = rest2 - beforeBeforeLastScore;
        int score1 = 0;
        int score2 = 0;
        int score3 = 0;
        int score4 = 0;

        // The first score drawn goes into the user's slot, and the other three fill the remaining
        // slots in the order they were drawn.
        if (userStatus == 1) {
            score1 = testScoreTotal;
            score2 = beforeLastScore;
            score3 = beforeBeforeLastScore;
            score4 = rest3;
        } else if (userStatus == 2) {
            score1 = beforeLastScore;
            score2 = testScoreTotal;
            score3 = beforeBeforeLastScore;
            score4 = rest3;
        } else if (userStatus == 3) {
            score1 = beforeLastScore;
            score2 = beforeBeforeLastScore;
            score3 = testScoreTotal;
            score4 = rest3;
        } else if (userStatus == 4) {
            score1 = beforeLastScore;
            score2 = beforeBeforeLastScore;
            score3 = rest3;
            score4 = testScoreTotal;
        }

        int[] scores = new int[4];
        scores[0] = score1;
        scores[1] = score2;
        scores[2] = score3;
        scores[3] = score4;

        return scores;
    }
}
