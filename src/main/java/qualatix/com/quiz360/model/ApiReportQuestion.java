/*
 * Reports a problem with a question. The question is named by its id and its text and four answers
 * are repeated. The user's reason, message, suggestion and email are added, along with the
 * language, country name and country code. Every field is write-only here.
 */
package qualatix.com.quiz360.model;

/**
 * Object sent to server to report a problem in a question
 */
public class ApiReportQuestion extends ApiBaseRequest {

    /**
     * Server id of the reported question; 0 unless set.
     */
    private int id;
    private String message;
    private String email;
    private String suggestion;
    private String reason;
    private String question;
    /**
     * The four answers of the reported question, numbered from 1 rather than marked right or
     * wrong.
     */
    private String ans1;
    private String ans2;
    private String ans3;
    private String ans4;
    private String lang;
    /**
     * The country name and its code are sent as two separate fields.
     */
    private String country;
    private String countryCode;

    public void setAns1(String ans1) {
        this.ans1 = ans1;
    }

    public void setAns2(String ans2) {
        this.ans2 = ans2;
    }

    public void setAns3(String ans3) {
        this.ans3 = ans3;
    }

    public void setAns4(String ans4) {
        this.ans4 = ans4;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
