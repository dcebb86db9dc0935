/*
 * Holds the state of one multiplayer round as a plain mutable bean. It carries identifiers for the
 * game, the round and both players, the opponent, the question payload, the caller's score and the
 * list of answers given. Nothing here validates or derives a value. Each field is read and written
 * through its own get/set or is/set pair, so whatever fills it decides what the fields mean and
 * whether they agree.
 */
package qualatix.com.quiz360.model;

import java.util.List;

public class RoundData {

    private int gameID;
    private int gameType;
    private String lang;
    private boolean isNew;
    private boolean isNewMatch;
    private boolean isNewRound;
    /**
     * The opponent object and opID are set independently, and nothing keeps opID in step with op,
     * so a caller changing one must also change the other.
     */
    private Opponent op;
    private int opID;
    private int player1;
    private int player2;
    /**
     * The questions arrive as a single String rather than a list, and this class never splits or
     * parses it.
     */
    private String questions;
    private int roundID;
    private int roundNumber;
    private int score;
    private String updateToken;
    /**
     * Stored and returned by reference, so changes made through the getter's result alter this
     * round's own list.
     */
    private List<MPUserAnswerData> userAnswersList;
    private String userName;


    public int getGameID() {
        return gameID;
    }

    public int getGameType() {
        return gameType;
    }

    public String getLang() {
        return lang;
    }

    public Opponent getOp() {
        return op;
    }

    public int getOpID() {
        return opID;
    }

    public int getPlayer1() {
        return player1;
    }

    public int getPlayer2() {
        return player2;
    }

    public String getQuestions() {
        return questions;
    }

    public int getRoundID() {
        return roundID;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public int getScore() {
        return score;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public List<MPUserAnswerData> getUserAnswersList() {
        return userAnswersList;
    }

    public String getUserName() {
        return userName;
    }


    /**
     * Boolean flags are false until set, and their setters drop the 'is' prefix; for example,
     * setNew(true) makes isNew() return true.
     */
    public boolean isNew() {
        return isNew;
    }

    public boolean isNewMatch() {
        return isNewMatch;
    }

    public boolean isNewRound() {
        return isNewRound;
    }


    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNewMatch(boolean newMatch) {
        isNewMatch = newMatch;
    }

    public void setNewRound(boolean newRound) {
        isNewRound = newRound;
    }

    public void setOp(Opponent op) {
        this.op = op;
    }

    public void setOpID(int opID) {
        this.opID = opID;
    }

    public void setPlayer1(int player1) {
        this.player1 = player1;
    }

    public void setPlayer2(int player2) {
        this.player2 = player2;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public void setRoundID(int roundID) {
        this.roundID = roundID;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
    }

    public void setUserAnswersList(List<MPUserAnswerData> userAnswersList) {
        this.userAnswersList = userAnswersList;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
