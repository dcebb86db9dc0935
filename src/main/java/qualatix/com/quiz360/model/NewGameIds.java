/*
 * Pairs a gameId with a tempId, both ints that start at 0, behind direct accessors.
 */
package qualatix.com.quiz360.model;

public class NewGameIds {
    private int gameId;
    private int tempId;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }
}
