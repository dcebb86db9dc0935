/*
 * Bundles the numbers describing a score update: stage and level, the level's time limit and time
 * left, questions asked and answered correctly, points and the general score. It only stores
 * values and relates no field to another. For example, 7 correctAnswers out of 10
 * numberOfQuestions is never checked or turned into points here.
 */
package qualatix.com.quiz360.model;

public class UpdateScoreItem {

    /**
     * All fields are package-private and start at 0 until set.
     */
    int correctAnswers;
    int generalScore;
    int level;
    int levelTimeLimit;
    int numberOfQuestions;
    int stage;
    /**
     * timeLeft is long while levelTimeLimit is int, so comparing them widens the int.
     */
    long timeLeft;
    int totalPoints;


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
