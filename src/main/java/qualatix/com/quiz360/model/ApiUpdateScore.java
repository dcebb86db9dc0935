/*
 * Carries a score update, held as a single string, together with a check flag, on top of what
 * ApiBaseRequest holds.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to update user score
 */
public class ApiUpdateScore extends ApiBaseRequest {

    private String updateScoreItem;
    /**
     * check defaults to false until setCheck is called.
     */
    private boolean check;

    public String getUpdateScoreItem() {
        return updateScoreItem;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setUpdateScoreItem(String updateScoreItem) {
        this.updateScoreItem = updateScoreItem;
    }
}
