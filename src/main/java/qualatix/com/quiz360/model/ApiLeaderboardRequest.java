/*
 * Asks for one page of a leaderboard under the user's token. The page is narrowed by category,
 * time period, language and country.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to get one page of a leaderboard
 */
public class ApiLeaderboardRequest extends ApiBaseRequest {

    private String category;
    private int period;
    /**
     * Position in the ranking where the requested page starts; 0 unless set.
     */
    private int offset;
    private String lang;
    private String country;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
