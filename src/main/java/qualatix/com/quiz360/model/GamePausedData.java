/*
 * Records where a game stopped: the game id, the round and question numbers, both scores and the
 * user's answers so far, all behind plain accessors with no checks. The ints start at 0 and the
 * list starts null.
 */
package qualatix.com.quiz360.model;

import java.util.ArrayList;

public class GamePausedData {
    private int gameID,roundNumber,questionNumber;
    private int userScore,opScore;


    /**
     * Stored and returned as the same ArrayList reference, so edits made through the getter change
     * this object's answers; it stays null until setUserAnswersList is called.
     */
    private ArrayList<MPUserAnswerData> userAnswersList;


    public int getGameID() {
        return gameID;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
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

    public ArrayList<MPUserAnswerData> getUserAnswersList() {
        return userAnswersList;
    }

    public void setUserAnswersList(ArrayList<MPUserAnswerData> userAnswersList) {
        this.userAnswersList = userAnswersList;
    }
}
