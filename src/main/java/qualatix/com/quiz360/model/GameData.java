/*
 * Holds one game as a plain mutable bean: the game and player ids, the opponent's name, country,
 * image and id, round number and round wins for both sides, turn, activity and winner flags, the
 * list of rounds plus a separate previous round, and list-display fields such as view type, header
 * text and highlight state. Every accessor reads or writes one field with no checks, so nulls,
 * zeros and duplicate values pass straight through. The static COMPARE_FOR_LIST orders games by
 * isActive, isMyTurn, viewType and updateDate, so changing any of those fields changes where the
 * game falls in a list sorted with it.
 */
package qualatix.com.quiz360.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GameData {
    private int gameId;
    private int player1,player2;
    private int  roundNumber;
    private int gameType;
    private String opImageUrl,action,headerText,createGUID;
    private String opDisplayName,opCountryName;
    private boolean isMyTurn,isActive,winner;
    private int userRoundWins,opRoundWins;

    private boolean shouldHighlight;


    private boolean createNewRound,addNewRound;
    /**
     * Public and also wrapped by getServerStatus and setServerStatus; both routes read and write
     * this same int.
     */
    public int serverStatus;

    public int getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

    private Date updateDate;

    /**
     * Stored and returned as the same reference, so a caller that changes the list changes this
     * game's rounds; it is null until set.
     */
    private List<GameRoundData> gameRoundDataList;

    private int viewType;

    private int opID;

    /**
     * Kept apart from shouldHighlight; setting one never changes the other, so callers set each on
     * its own.
     */
    private long highlighTime;

    public long getHighlighTime() {
        return highlighTime;
    }

    public void setHighlighTime(long highlighTime) {
        this.highlighTime = highlighTime;
    }

    // Active games first, then games where it is the user's turn, then by view type, then newest update first
    public static Comparator<GameData> COMPARE_FOR_LIST = new Comparator<GameData>() {
        // Returns a negative value when one should come first. Each later test runs only while
        // result is still 0, so later keys only break ties. Example: A is active and not the
        // user's turn, B is active and the user's turn; isActive matches, isMyTurn differs and A's
        // is false, so result is 1 and B sorts before A.
        public int compare(GameData one, GameData other) {
            int result = 0;

            if(one.isActive() != other.isActive()){
                // An active game gets -1, so it goes ahead of an inactive one whatever its turn,
                // view type or date.
                result = one.isActive() ? -1 : 1;
            }
            if(result == 0) {
                if(one.isMyTurn() != other.isMyTurn()){
                    result = one.isMyTurn() ? -1 : 1;
                }
            }
            if(result == 0) {
                // The int view types widen exactly to double, so this is a plain ascending
                // compare: view type 0 sorts before view type 1.
                result = Double.compare(one.getViewType(), other.getViewType());
            }


            if(result == 0){
                // Dates sort newest first because the arguments are swapped: if one is later,
                // other.compareTo(one) is negative. If either date is null the pair compares as
                // equal.
                if(one.getUpdateDate()!= null && other.getUpdateDate()!= null)
                    result = other.getUpdateDate().compareTo(one.getUpdateDate());
            }


            return result;
        }
    };

    public boolean isCreateNewRound() {
        return createNewRound;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Written only through setDelete and read only through isDelete.
     */
    private boolean delete;



    public GameRoundData getPrevRoundData() {
        return prevRoundData;
    }

    public void setPrevRoundData(GameRoundData prevRoundData) {
        this.prevRoundData = prevRoundData;
    }

    /**
     * Held apart from gameRoundDataList; setting one leaves the other unchanged.
     */
    private GameRoundData prevRoundData;

    public int getOpID() {
        return opID;
    }

    public void setOpID(int opID) {
        this.opID = opID;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public List<GameRoundData> getGameRoundDataList() {
        return gameRoundDataList;
    }

    public void setGameRoundDataList(List<GameRoundData> gameRoundDataList) {
        this.gameRoundDataList = gameRoundDataList;
    }

    public int getOpRoundWins() {
        return opRoundWins;
    }

    public void setOpRoundWins(int opRoundWins) {
        this.opRoundWins = opRoundWins;
    }

    public int getUserRoundWins() {
        return userRoundWins;
    }

    public void setUserRoundWins(int userRoundWins) {
        this.userRoundWins = userRoundWins;
    }

    public String getOpDisplayName() {
        return opDisplayName;
    }

    public void setOpDisplayName(String opDisplayName) {
        this.opDisplayName = opDisplayName;
    }

    public String getOpCountryName() {
        return opCountryName;
    }

    public void setOpCountryName(String opCountryName) {
        this.opCountryName = opCountryName;
    }

    public boolean isWinner() {
        return winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }


    public String getOpImageUrl() {
        return opImageUrl;
    }

    public void setOpImageUrl(String opImageUrl) {
        this.opImageUrl = opImageUrl;
    }

    public boolean isMyTurn() {
        return isMyTurn;
    }

    /**
     * Writes isMyTurn, the second sort key of COMPARE_FOR_LIST.
     */
    public void setMyTurn(boolean myTurn) {
        isMyTurn = myTurn;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public boolean isDelete() {
        return delete;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Writes isActive, the first sort key of COMPARE_FOR_LIST.
     */
    public void setActive(boolean active) {
        isActive = active;
    }


    public String getCreateGUID() {
        return createGUID;
    }

    public void setCreateGUID(String createGUID) {
        this.createGUID = createGUID;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setCreateNewRound(boolean createNewRound) {
        this.createNewRound = createNewRound;
    }

    public boolean isAddNewRound() {
        return addNewRound;
    }

    public void setAddNewRound(boolean addNewRound) {
        this.addNewRound = addNewRound;
    }

    public int getPlayer1() {
        return player1;
    }

    public void setPlayer1(int player1) {
        this.player1 = player1;
    }

    public int getPlayer2() {
        return player2;
    }

    public void setPlayer2(int player2) {
        this.player2 = player2;
    }

    public boolean isShouldHighlight() {
        return shouldHighlight;
    }

    public void setShouldHighlight(boolean shouldHighlight) {
        this.shouldHighlight = shouldHighlight;
    }
}
