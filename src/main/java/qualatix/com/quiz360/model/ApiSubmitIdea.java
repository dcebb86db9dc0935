/*
 * Sends a free-text idea from the user under their token, with a contact email, the language, and
 * the country given both as a name and as a code.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server with an idea submitted by the user
 */
public class ApiSubmitIdea extends ApiBaseRequest {

    private String idea;
    private String email;
    private String lang;
    private String country;
    /**
     * Sent next to country, so the server gets both the name and the code.
     */
    private String countryCode;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdea(String idea) {
        this.idea = idea;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
