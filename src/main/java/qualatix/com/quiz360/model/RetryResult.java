/*
 * Carries the outcome of one request: its action name, request and game ids, a success flag and an
 * update token, all behind plain accessors with no checks.
 */
package qualatix.com.quiz360.model;

public class RetryResult {
    private String action, updateToken;
    /**
     * Starts false, so a result reads as unsuccessful until setSuccess(true) is called.
     */
    private boolean isSuccess;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    /**
     * Declared below the game id accessors; in Java field order does not affect them, and both
     * ints start at 0.
     */
    private int requestID, gameId;

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public void setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
    }
}
