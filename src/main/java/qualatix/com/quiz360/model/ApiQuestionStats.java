/*
 * Extends ApiBaseRequest with a single stats value held as one string.
 */
package qualatix.com.quiz360.model;

public class ApiQuestionStats extends ApiBaseRequest {

    String stats;

    public String getStats() {
        return stats;
    }

    public void setStats(String stats) {
        this.stats = stats;
    }

}
