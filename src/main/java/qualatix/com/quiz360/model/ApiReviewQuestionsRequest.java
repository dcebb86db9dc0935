/*
 * Asks for the questions waiting for review in the user's language and country, starting after
 * lastID.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to get the questions waiting for review after lastID
 */
public class ApiReviewQuestionsRequest extends ApiBaseRequest {

    /**
     * Id of the last question already received; 0 unless set.
     */
    private int lastID;
    private String lang;
    private String country;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLastID(int lastID) {
        this.lastID = lastID;
    }
}
