// Stand-in for a Play Billing purchase: the purchase JSON, parsed with org.json, and its signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        // This stub prefers "purchaseToken" over "token", the reverse of Play Billing's Purchase,
        // which reads "token" first.
        return json.optString("purchaseToken", json.optString("token"));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
