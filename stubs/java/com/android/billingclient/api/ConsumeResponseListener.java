// Stand-in for Play Billing: ConsumeResponseListener, answer to a consume with the purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
