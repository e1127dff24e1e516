// Stand-in for Play Billing: Purchase, read from the purchase's original JSON and its signature.
// Fields read from the JSON: "purchaseToken", "purchaseState" (0 purchased, 2 pending, as Play's
// purchase JSON states them) and "acknowledged".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String m_OriginalJson;
    private final String m_Signature;
    private final JSONObject m_Json;

    public Purchase(String originalJson, String signature) throws JSONException {
        m_OriginalJson = originalJson;
        m_Signature = signature;
        m_Json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return m_OriginalJson;
    }

    public String getSignature() {
        return m_Signature;
    }

    public String getPurchaseToken() {
        return m_Json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        switch (m_Json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return m_Json.optBoolean("acknowledged", false);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
