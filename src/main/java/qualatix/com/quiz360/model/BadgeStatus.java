package qualatix.com.quiz360.model;

/**
 * Snapshot of badge progress; every field is set on its own, and none is computed from the others
 * here.
 */
public class BadgeStatus {

    /**
     * Current user score
     */
    private int currentScore;

    /**
     * The updated user score
     */
    private int updtaedScore;

    /**
     * Did this user recieve a new badge after his last score update ?
     */
    private boolean didRecieveNewBadge;

    /**
     * The new badge this user got
     */
    private String newBadge;

    /**
     * Percentage progress mark
     */
    private String precentageMark;

    /**
     * The name of the next badge this user is working on
     */
    private String nextBadgeName;

    /**
     * The score needed for the next badge this user is working on
     */
    private int nextBadgeScore;

    /**
     * Should we display the progression pop up now ?
     */
    private boolean shouldDisplayBadgeProgressionPopup;


    public boolean isShouldDisplayBadgeProgressionPopup() {
        return shouldDisplayBadgeProgressionPopup;
    }

    public void setShouldDisplayBadgeProgressionPopup(boolean shouldDisplayBadgeProgressionPopup) {
        this.shouldDisplayBadgeProgressionPopup = shouldDisplayBadgeProgressionPopup;
    }


    public int getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(int currentScore) {
        this.currentScore = currentScore;
    }

    /**
     * updtaedScore is stored apart from currentScore; for example, 100 and then 120 keeps both
     * values, and the difference is not computed here.
     */
    public int getUpdtaedScore() {
        return updtaedScore;
    }

    public void setUpdtaedScore(int updtaedScore) {
        this.updtaedScore = updtaedScore;
    }

    public boolean isDidRecieveNewBadge() {
        return didRecieveNewBadge;
    }

    public void setDidRecieveNewBadge(boolean didRecieveNewBadge) {
        this.didRecieveNewBadge = didRecieveNewBadge;
    }

    /**
     * newBadge is a String, not a Badge object; didRecieveNewBadge is set separately and is not
     * tied to newBadge being non-null.
     */
    public String getNewBadge() {
        return newBadge;
    }

    public void setNewBadge(String newBadge) {
        this.newBadge = newBadge;
    }

    /**
     * The percentage mark is a String, so it holds whatever text the setter receives; no numeric
     * range is enforced.
     */
    public String getPrecentageMark() {
        return precentageMark;
    }

    public void setPrecentageMark(String precentageMark) {
        this.precentageMark = precentageMark;
    }

    public String getNextBadgeName() {
        return nextBadgeName;
    }

    public void setNextBadgeName(String nextBadgeName) {
        this.nextBadgeName = nextBadgeName;
    }

    public int getNextBadgeScore() {
        return nextBadgeScore;
    }

    public void setNextBadgeScore(int nextBadgeScore) {
        this.nextBadgeScore = nextBadgeScore;
    }
}
