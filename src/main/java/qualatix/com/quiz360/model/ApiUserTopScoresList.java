/*
 * Extends ApiBaseRequest with a score, a rank, a rank type and a country, each held in a plain
 * field with its own getter and setter.
 */
package qualatix.com.quiz360.model;

public class ApiUserTopScoresList extends ApiBaseRequest {

    /**
     * The three ints default to 0 and country to null, so an unfilled instance reads as score 0,
     * rank 0 and rank type 0.
     */
    private int score;
    private int rank;
    private int rankType;
    private String country;


    public String getCountry() {
        return country;
    }

    public int getRank() {
        return rank;
    }

    public int getRankType() {
        return rankType;
    }

    public int getScore() {
        return score;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRankType(int rankType) {
        this.rankType = rankType;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
