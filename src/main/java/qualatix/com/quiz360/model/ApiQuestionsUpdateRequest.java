/*
 * Extends ApiBaseRequest with the same country code, language, en flag and last ID as
 * ApiQuestionsFixRequest. It adds a separate lastTrueFalseID and a pair of minimum and maximum
 * asked counts. All values are stored exactly as set.
 */
package qualatix.com.quiz360.model;

public class ApiQuestionsUpdateRequest extends ApiBaseRequest {

    private String countryCode;
    private boolean en;
    private String lang;
    private int lastID;
    /**
     * lastTrueFalseID is kept apart from lastID; the two are set and read independently and both
     * default to 0.
     */
    private int lastTrueFalseID;
    /**
     * No ordering between minAsked and maxAsked is enforced here, so a caller can store a minimum
     * above the maximum; both default to 0.
     */
    private int maxAsked;
    private int minAsked;

    public String getCountryCode() {
        return countryCode;
    }

    public String getLang() {
        return lang;
    }

    public int getLastID() {
        return lastID;
    }

    public int getLastTrueFalseID() {
        return lastTrueFalseID;
    }

    public int getMaxAsked() {
        return maxAsked;
    }

    public int getMinAsked() {
        return minAsked;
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

    public void setLastTrueFalseID(int lastTrueFalseID) {
        this.lastTrueFalseID = lastTrueFalseID;
    }

    public void setMaxAsked(int maxAsked) {
        this.maxAsked = maxAsked;
    }

    public void setMinAsked(int minAsked) {
        this.minAsked = minAsked;
    }
}
