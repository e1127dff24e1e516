/*
 * Receives the outcome of a product details pull: the fetched list, or a failure code string.
 */
package com.talviria.gameServer.purchase.googlePay;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface WarriorGooglePayProductListCallback{
    public void onSuccess(List<ProductDetails> list);
    public void onFailed(String code);
}
