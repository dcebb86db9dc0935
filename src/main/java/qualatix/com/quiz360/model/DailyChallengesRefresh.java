/*
 * Adds a refreshNeeded flag, false by default, to the challenge list and update date inherited
 * from DailyChallenges.
 */
package qualatix.com.quiz360.model;

public class DailyChallengesRefresh extends DailyChallenges {

    private boolean refreshNeeded;

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

}
