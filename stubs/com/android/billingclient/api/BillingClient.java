// Stand-in for Google Play Billing 4.0 (com.android.billingclient:billing), which is not in this build.
// Own code written from this project's calls.
// Every answer comes on the main thread. The store is always reached (setup OK) and offers one
// product for each SKU asked for, but nothing is ever paid:
// - queryPurchasesAsync answers OK with no purchases;
// - launchBillingFlow answers onPurchasesUpdated with USER_CANCELED;
// - acknowledgePurchase answers OK.
// Only a test's own call BillingClient.setTestPurchase(purchase) changes that: the purchase is then
// owned (queryPurchasesAsync lists it) and launchBillingFlow answers OK with it. setTestPurchase(null)
// goes back to unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /**
     * Only three of the library's response codes exist here, so code comparing against any other,
     * such as ITEM_ALREADY_OWNED, will not compile against this stub.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static Purchase testPurchase;

    /** A test's own call: the purchase the store reports as owned and as bought (null: unpaid). */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return testPurchase == null ? new ArrayList<Purchase>() : new ArrayList<>(Collections.singletonList(testPurchase));
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is dropped, so no connection to the billing service is ever bound, as it is in
     * the library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = SkuType.INAPP.equals(skuType) ? ownedPurchases() : new ArrayList<Purchase>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(), purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(), connected ? details : null);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = ownedPurchases();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener == null) {
                    return;
                }
                if (bought.isEmpty()) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no payment in this build"), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought);
                }
            }
        });
        return result();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result());
            }
        });
    }

    private BillingResult result() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener or a missing enablePendingPurchases call passes here, whereas Play
         * Billing's build() throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
