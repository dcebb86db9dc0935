/*
 * Bundles a snapshot of game progress: level, stage, total points, general score, correct answers
 * out of a number of questions, time left, the level time limit and an mpWins count.
 * CheckSyncResult returns a score and an mpWins value that match two of these fields. Values are
 * stored as set, and nothing relates them to each other.
 */
package qualatix.com.quiz360.model;

/**
 * Simple object holding the data for a sync check
 */
public class CheckSyncItem {

    /**
     * The fields are package-private, so other classes in this package can read and write them
     * directly without the accessors.
     */
    int level;
    int stage;
    int totalPoints;
    int generalScore;
    /**
     * correctAnswers is not checked against numberOfQuestions; both are stored as given.
     */
    int correctAnswers;
    int numberOfQuestions;
    /**
     * timeLeft is a long while levelTimeLimit is an int, and this class does no conversion between
     * them.
     */
    long timeLeft;
    int levelTimeLimit;
    int mpWins;


    public int getCorrectAnswers() {
        return correctAnswers;
    }

    public int getGeneralScore() {
        return generalScore;
    }

    public int getLevel() {
        return level;
    }

    public int getLevelTimeLimit() {
        return levelTimeLimit;
    }

    public int getMpWins() {
        return mpWins;
    }

    public int getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public int getStage() {
        return stage;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setCorrectAnswers(int correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public void setGeneralScore(int generalScore) {
        this.generalScore = generalScore;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLevelTimeLimit(int levelTimeLimit) {
        this.levelTimeLimit = levelTimeLimit;
    }

    public void setMpWins(int mpWins) {
        this.mpWins = mpWins;
    }

    public void setNumberOfQuestions(int numberOfQuestions) {
        this.numberOfQuestions = numberOfQuestions;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }
}
