// Stand-in for Google Play Billing 4.0 (com.android.billingclient:billing), which is not in this build.
// Own code written from this project's calls. See BillingClient.java for what it answers.
// A test builds one from its JSON, e.g.
// new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", "")
// ("productIds" may hold an array of SKUs instead of "productId").
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unlike Play Billing's Purchase, keeps the JSON and signature without getOriginalJson() or
 * getSignature(), and has no purchase state or acknowledgement getters.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    private final String orderId;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.getString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.getString("productId"));
        }
        this.purchaseToken = json.optString("purchaseToken", json.optString("token"));
        this.orderId = json.optString("orderId");
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
