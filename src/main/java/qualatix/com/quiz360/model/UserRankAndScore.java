/*
 * Holds a user's overall rank and score along with daily and weekly scores, stored as set with no
 * link between them; for example, weeklyScore is not derived from dailyScore.
 */
package qualatix.com.quiz360.model;

public class UserRankAndScore {
    private int dailyScore;
    /**
     * Defaults to 0 until set.
     */
    private int rank;
    private int score;
    private int weeklyScore;


    public int getDailyScore() {
        return dailyScore;
    }

    public int getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }

    public int getWeeklyScore() {
        return weeklyScore;
    }


    public void setDailyScore(int dailyScore) {
        this.dailyScore = dailyScore;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setWeeklyScore(int weeklyScore) {
        this.weeklyScore = weeklyScore;
    }
}
