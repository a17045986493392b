// Stand-in for Google Play Billing's Purchase, read from the purchase JSON (orderId, productId, purchaseToken, ...) as the real one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1, PENDING = 2;
    }

    private final String json, signature;
    private final JSONObject o;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = jsonPurchaseInfo;
        this.signature = signature;
        o = new JSONObject(jsonPurchaseInfo);
        // A purchase JSON without "acknowledged" gives false in this stub, while the real Purchase
        // treats a missing field as true.
        acknowledged = o.optBoolean("acknowledged");
    }

    String productId() {
        return o.optString("productId");
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return o.optString("purchaseToken");
    }

    // in the JSON, 4 means pending; anything else is purchased
    public int getPurchaseState() {
        return o.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
