/*
 * Holds one round of a game: its number and id, the question ids as a single string, the question
 * list, raw result strings and scores for both sides, three status flags and an update GUID. Every
 * accessor reads or writes one field directly, so the question id string and the question list are
 * not kept in step by this class; a caller that sets one must set the other itself.
 */
package qualatix.com.quiz360.model;

import java.util.List;

public class GameRoundData {
    private String opRawResult;
    private String userRawResult;
    private String questionIds;
    private int roundNumber;
    private int roundId;
    private boolean isActive;
    private boolean isResponse;
    /**
     * isActive, isResponse and isServerUpdated each start false and are set on their own; no
     * setter here changes another flag.
     */
    private boolean isServerUpdated;
    private int userScore,opScore;
    private String updateGUID;
    /**
     * Stored and returned as the same reference, so changes a caller makes to the list show up in
     * this round.
     */
    private List<QuestionData> questionsList;


    public List<QuestionData> getQuestionsList() {
        return questionsList;
    }

    public void setQuestionsList(List<QuestionData> questionsList) {
        this.questionsList = questionsList;
    }


    public String getOpRawResult() {
        return opRawResult;
    }

    public void setOpRawResult(String opRawResult) {
        this.opRawResult = opRawResult;
    }

    public String getUserRawResult() {
        return userRawResult;
    }

    public void setUserRawResult(String userRawResult) {
        this.userRawResult = userRawResult;
    }

    public String getQuestionIds() {
        return questionIds;
    }

    public void setQuestionIds(String questionIds) {
        this.questionIds = questionIds;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public int getRoundId() {
        return roundId;
    }

    public void setRoundId(int roundId) {
        this.roundId = roundId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isResponse() {
        return isResponse;
    }

    public void setResponse(boolean response) {
        isResponse = response;
    }

    public boolean isServerUpdated() {
        return isServerUpdated;
    }

    public void setServerUpdated(boolean serverUpdated) {
        isServerUpdated = serverUpdated;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public int getOpScore() {
        return opScore;
    }

    public void setOpScore(int opScore) {
        this.opScore = opScore;
    }

    public String getUpdateGUID() {
        return updateGUID;
    }

    public void setUpdateGUID(String updateGUID) {
        this.updateGUID = updateGUID;
    }
}
