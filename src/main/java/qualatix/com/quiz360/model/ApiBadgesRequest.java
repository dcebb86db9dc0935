/*
 * Asks for the badges of the token's user; rank is the one extra field and the only one with a
 * getter.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to get the badges of the user
 */
public class ApiBadgesRequest extends ApiBaseRequest {

    private int rank;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
