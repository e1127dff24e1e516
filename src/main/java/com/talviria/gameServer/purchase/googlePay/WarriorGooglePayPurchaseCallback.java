/*
 * Receives a purchase outcome: the completed Purchase, or a failure or cancel code.
 */
package com.talviria.gameServer.purchase.googlePay;

import com.android.billingclient.api.Purchase;

public interface WarriorGooglePayPurchaseCallback{
    public void onSuccess(Purchase purchase);
    public void onFailed(String code);
}
