/*
 * Records a failed request: its id, a type string, its JSON body, an update token, the failure
 * code, a retry count and the time of the first failure. Every field is set and read independently
 * through plain accessors.
 */
package qualatix.com.quiz360.model;

import com.google.gson.JsonObject;

public class FailedRequest {

    private int requestID;
    /**
     * Keeps the Gson JsonObject reference itself, and getRequestBody returns that same object, so
     * edits made through it change this record's body.
     */
    private JsonObject requestBody;
    private String updateToken;
    private String requestType;
    /**
     * retryCount starts at 0 and changes only through setRetryCount; this class does not increment
     * it or apply a limit.
     */
    private int retryCount;
    private int failCode;
    /**
     * firstFailedRequestDate is a long that stays 0 until set, and this class defines no time unit
     * for it.
     */
    private long firstFailedRequestDate;

    public int getFailCode() {
        return failCode;
    }

    public long getFirstFailedRequestDate() {
        return firstFailedRequestDate;
    }

    public JsonObject getRequestBody() {
        return requestBody;
    }

    public int getRequestID() {
        return requestID;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public void setFailCode(int failCode) {
        this.failCode = failCode;
    }

    public void setFirstFailedRequestDate(long firstFailedRequestDate) {
        this.firstFailedRequestDate = firstFailedRequestDate;
    }

    public void setRequestBody(JsonObject requestBody) {
        this.requestBody = requestBody;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
    }
}
