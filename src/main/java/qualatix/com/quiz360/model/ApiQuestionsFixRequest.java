/*
 * Extends ApiBaseRequest with a country code, a language, an en flag and a last ID, each with a
 * plain getter and setter.
 */
package qualatix.com.quiz360.model;

public class ApiQuestionsFixRequest extends ApiBaseRequest {

    private String countryCode;
    private boolean en;
    private String lang;
    /**
     * lastID is a primitive int, so it reads 0 when never set; en likewise defaults to false.
     */
    private int lastID;

    public String getCountryCode() {
        return countryCode;
    }

    public String getLang() {
        return lang;
    }

    public int getLastID() {
        return lastID;
    }

    public boolean isEn() {
        return en;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEn(boolean en) {
        this.en = en;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLastID(int lastID) {
        this.lastID = lastID;
    }
}
