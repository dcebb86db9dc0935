/*
 * Scans a game's round list for the first round whose round number equals the game's current round
 * number, and returns null when the game, its list or a match is missing.
 */
package app.game;

import qualatix.com.quiz360.model.GameData;
import qualatix.com.quiz360.model.GameRoundData;

public class GameRoundFinder {
    public static GameRoundData findCurrentRound(GameData g) {
        if (g != null && g.getGameRoundDataList() != null) {
            for (int i = 0; i < g.getGameRoundDataList().size(); i++) {
                GameRoundData round = g.getGameRoundDataList().get(i);
                if (round.getRoundNumber() == g.getRoundNumber()) {
                    return g.getGameRoundDataList().get(i);
                }
            }
        }

        return null;
    }
}
