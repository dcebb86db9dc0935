/*
 * Describes one challenge: its id, title, category, icon and user image URL, credit text with a
 * flag, two color strings, sort order, points and game type. It also holds the QuestionData list
 * the challenge uses and a ChallengeStatus with its current state. DailyChallenges groups several
 * of these in a list. Getters and setters pass values straight through with no checks or
 * conversions.
 */
package qualatix.com.quiz360.model;

import java.util.List;

public class ChallengeData {

    private int id;
    private String title;
    private String userImageUrl;
    private String icon;
    private String category;
    private int gameType;
    private String credit;
    private String creditFlag;
    /**
     * Both colors are kept as strings; this class does not check or parse their format.
     */
    private String backgroundColor;
    private String secondaryColor;
    /**
     * sortOrder is only stored here; any sorting of a challenge list must read it, because nothing
     * in this class orders challenges.
     */
    private int sortOrder;
    private int points;
    /**
     * challengeStatus and questionsList stay null until set, so callers must check them before
     * reading progress or questions.
     */
    private ChallengeStatus challengeStatus;
    private List<QuestionData> questionsList;


    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getCategory() {
        return category;
    }

    public ChallengeStatus getChallengeStatus() {
        return challengeStatus;
    }

    public String getCredit() {
        return credit;
    }

    public String getCreditFlag() {
        return creditFlag;
    }

    public int getGameType() {
        return gameType;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list show
     * up in this object.
     */
    public List<QuestionData> getQuestionsList() {
        return questionsList;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getTitle() {
        return title;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChallengeStatus(ChallengeStatus challengeStatus) {
        this.challengeStatus = challengeStatus;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setCreditFlag(String creditFlag) {
        this.creditFlag = creditFlag;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list are
     * visible here.
     */
    public void setQuestionsList(List<QuestionData> questionsList) {
        this.questionsList = questionsList;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }
}
