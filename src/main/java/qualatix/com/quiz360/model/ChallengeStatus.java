/*
 * Records the state of one challenge: whether it has started or ended, a numeric status, lives and
 * time left, the current question number, points won, and four used flags (audience, fifty,
 * replace question, friend). ChallengeData holds one of these per challenge. Every field is a
 * plain value with its own setter, so nothing in the class keeps them consistent with each other.
 */
package qualatix.com.quiz360.model;

public class ChallengeStatus {

    private boolean started;
    private boolean challengeEnded;
    /**
     * status is an int separate from started and challengeEnded; setting one does not change the
     * others, so callers must update each one that applies.
     */
    private int status;
    /**
     * livesLeft has no bounds here and can be set to zero or below.
     */
    private int livesLeft;
    /**
     * timeLeft is a long while the other counters are ints; this class fixes no unit for it.
     */
    private long timeLeft;
    private int questionNumber;
    private int pointsWon;
    private boolean audianceUsed;
    private boolean fiftyUsed;
    private boolean replaceQuestionUsed;
    /**
     * The four used flags default to false, so a new status shows none of them as used.
     */
    private boolean friendUsed;


    public int getLivesLeft() {
        return livesLeft;
    }

    public int getPointsWon() {
        return pointsWon;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public int getStatus() {
        return status;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public boolean isAudianceUsed() {
        return audianceUsed;
    }

    public boolean isChallengeEnded() {
        return challengeEnded;
    }

    public boolean isFiftyUsed() {
        return fiftyUsed;
    }

    public boolean isFriendUsed() {
        return friendUsed;
    }

    public boolean isReplaceQuestionUsed() {
        return replaceQuestionUsed;
    }

    public boolean isStarted() {
        return started;
    }

    public void setAudianceUsed(boolean audianceUsed) {
        this.audianceUsed = audianceUsed;
    }

    public void setChallengeEnded(boolean challengeEnded) {
        this.challengeEnded = challengeEnded;
    }

    public void setFiftyUsed(boolean fiftyUsed) {
        this.fiftyUsed = fiftyUsed;
    }

    public void setFriendUsed(boolean friendUsed) {
        this.friendUsed = friendUsed;
    }

    public void setLivesLeft(int livesLeft) {
        this.livesLeft = livesLeft;
    }

    public void setPointsWon(int pointsWon) {
        this.pointsWon = pointsWon;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public void setReplaceQuestionUsed(boolean replaceQuestionUsed) {
        this.replaceQuestionUsed = replaceQuestionUsed;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }
}
