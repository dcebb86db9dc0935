/*
 * Rank request that also sends the language, the country and next, the score needed for the next
 * badge criterion, so the server can sync the rank.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to get the rank of the user and sync it; next is the score of the next badge criteria
 */
public class ApiRankingSyncRequest extends ApiBaseRequest {

    private String lang;
    private String country;
    private int next;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setNext(int next) {
        this.next = next;
    }
}
