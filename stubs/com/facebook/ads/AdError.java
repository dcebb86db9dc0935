// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk), which is not in this build.
// Own code written from this project's calls: no ad is ever loaded or shown.
package com.facebook.ads;

public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
