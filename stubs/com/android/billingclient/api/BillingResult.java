// Stand-in for Google Play Billing 4.0 (com.android.billingclient:billing), which is not in this build.
// Own code written from this project's calls. See BillingClient.java for what it answers.
package com.android.billingclient.api;

/**
 * Unlike Play Billing, offers no getDebugMessage() for the stored message.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
