/*
 * Groups a list of ChallengeData with the Date it was updated. The getters return the stored list
 * and Date references themselves, so changes made through them affect this object.
 */
package qualatix.com.quiz360.model;

import java.util.Date;
import java.util.List;

public class DailyChallenges {

    private List<ChallengeData> challengesList;
    private Date updateDate;

    public List<ChallengeData> getChallengesList() {
        return challengesList;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setChallengesList(List<ChallengeData> challengesList) {
        this.challengesList = challengesList;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
