/*
 * Carries the results of a finished stage. These are the completion and perfect-stage flags,
 * correct answers against questions asked, points and time bonus, time left, the user's level and
 * score, two color strings and a list of per-question review items. Values are only stored and
 * returned, and no count, total or flag is computed from the others here. A caller must therefore
 * keep them consistent: 10 questions with 10 correct does not set perfectStage by itself.
 */
package qualatix.com.quiz360.model;

import java.util.List;

public class StageEndedData {

    private boolean completed;
    /**
     * Not checked against numberOfQuestions, so 12 correct out of 10 would be kept as is.
     */
    private int correctAnswers;
    /**
     * Both color fields are plain strings with no format check.
     */
    private String maincolor;
    private int millionaireStatus;
    private int numberOfQuestions;
    private String secondaryColor;
    private int stageNumber;
    private int stagePoints;
    /**
     * stageTimeBonus and timeLeft are long while the point fields are int, so adding a bonus to an
     * int score needs a long sum or a cast.
     */
    private long stageTimeBonus;
    private long timeLeft;
    private int totalQuestionsAnswered;
    private int userCurrentLevel;
    private int userCurrentScore;
    /**
     * Kept beside millionaireStatus, but the two are set separately and never tied together here.
     */
    private int millionairePoints;

    /**
     * Independent of completed and correctAnswers, so it must be set explicitly.
     */
    private boolean perfectStage;

    /**
     * Held by reference: the list passed to the setter is the one the getter returns, so later
     * edits to that list show up here.
     */
    private List<QuestionReviewItem> questionReviewItemList;

    public int getCorrectAnswers() {
        return correctAnswers;
    }

    public String getMaincolor() {
        return maincolor;
    }

    public int getMillionairePoints() {
        return millionairePoints;
    }

    public int getMillionaireStatus() {
        return millionaireStatus;
    }

    public int getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public List<QuestionReviewItem> getQuestionReviewItemList() {
        return questionReviewItemList;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public int getStageNumber() {
        return stageNumber;
    }

    public int getStagePoints() {
        return stagePoints;
    }

    public long getStageTimeBonus() {
        return stageTimeBonus;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getTotalQuestionsAnswered() {
        return totalQuestionsAnswered;
    }

    public int getUserCurrentLevel() {
        return userCurrentLevel;
    }

    public int getUserCurrentScore() {
        return userCurrentScore;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isPerfectStage() {
        return perfectStage;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setCorrectAnswers(int correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public void setMaincolor(String maincolor) {
        this.maincolor = maincolor;
    }

    public void setMillionairePoints(int millionairePoints) {
        this.millionairePoints = millionairePoints;
    }

    public void setMillionaireStatus(int millionaireStatus) {
        this.millionaireStatus = millionaireStatus;
    }

    public void setNumberOfQuestions(int numberOfQuestions) {
        this.numberOfQuestions = numberOfQuestions;
    }

    public void setPerfectStage(boolean perfectStage) {
        this.perfectStage = perfectStage;
    }

    public void setQuestionReviewItemList(List<QuestionReviewItem> questionReviewItemList) {
        this.questionReviewItemList = questionReviewItemList;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setStageNumber(int stageNumber) {
        this.stageNumber = stageNumber;
    }

    public void setStagePoints(int stagePoints) {
        this.stagePoints = stagePoints;
    }

    public void setStageTimeBonus(long stageTimeBonus) {
        this.stageTimeBonus = stageTimeBonus;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void setTotalQuestionsAnswered(int totalQuestionsAnswered) {
        this.totalQuestionsAnswered = totalQuestionsAnswered;
    }

    public void setUserCurrentLevel(int userCurrentLevel) {
        this.userCurrentLevel = userCurrentLevel;
    }

    public void setUserCurrentScore(int userCurrentScore) {
        this.userCurrentScore = userCurrentScore;
    }
}
