/*
 * Holds a sync flag, a score and an mpWins count. sync defaults to false and both counts default
 * to 0 when the result leaves them unset.
 */
package qualatix.com.quiz360.model;

/**
 * Object representing the check sync response / result
 */
public class CheckSyncResult {

    private boolean sync;
    private int score;
    private int mpWins;


    public int getMpWins() {
        return mpWins;
    }

    public int getScore() {
        return score;
    }

    public boolean isSync() {
        return sync;
    }

    public void setMpWins(int mpWins) {
        this.mpWins = mpWins;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
