/*
 * Adds a numeric rank type and a country string to ApiBaseRequest. When unset, rankType reads 0
 * and country reads null.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to fetch user leaderboard rank
 */
public class ApiUserLeaderboardRankRequest extends ApiBaseRequest {

    private int rankType;
    private String country;

    public String getCountry() {
        return country;
    }

    public int getRankType() {
        return rankType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRankType(int rankType) {
        this.rankType = rankType;
    }
}
