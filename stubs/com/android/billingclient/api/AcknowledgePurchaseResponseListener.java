// Stand-in for Google Play Billing 4.0 (com.android.billingclient:billing), which is not in this build.
// Own code written from this project's calls. See BillingClient.java for what it answers.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
