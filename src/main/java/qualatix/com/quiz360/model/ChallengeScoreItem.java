/*
 * Extends UpdateScoreItem with the game type and the id of the challenge the score belongs to;
 * both are ints that default to 0.
 */
package qualatix.com.quiz360.model;

public class ChallengeScoreItem extends UpdateScoreItem {

    private int gameType;
    private int challengeID;

    public int getChallengeID() {
        return challengeID;
    }

    public int getGameType() {
        return gameType;
    }

    public void setChallengeID(int challengeID) {
        this.challengeID = challengeID;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }
}
