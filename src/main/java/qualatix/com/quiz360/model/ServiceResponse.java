/*
 * Wraps a service reply as a status code and message alongside a string payload, plus a separate
 * string slot for a top-scores result; all four are stored as given, with no parsing or checks.
 */
package qualatix.com.quiz360.model;

public class ServiceResponse {

    private String GetTopScoresResult;
    private String payload;
    /**
     * Stays 0 until set, and no value is treated as success or failure here.
     */
    private int statusCode;
    private String statusMessage;


    public String getGetTopScoresResult() {
        return GetTopScoresResult;
    }

    public String getPayload() {
        return payload;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }


    public void setGetTopScoresResult(String getTopScoresResult) {
        GetTopScoresResult = getTopScoresResult;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
