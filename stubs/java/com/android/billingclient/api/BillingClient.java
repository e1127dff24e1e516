// Stand-in for Play Billing: BillingClient. It answers unpaid: it connects, finds details for
// every product id asked, a launched billing flow ends without payment (USER_CANCELED, no
// purchases), owned-purchase queries find nothing, and consumes succeed. Listeners are called on
// the caller's thread before the call returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    /** The listener the app gave the builder; billing flow outcomes go to it. */
    private final PurchasesUpdatedListener m_PurchasesUpdatedListener;
    private volatile boolean m_IsConnected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_PurchasesUpdatedListener = listener;
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored in this stub; Play Billing's client uses it to reach the Play
        // Store service.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener m_Listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_Listener = listener;
            return this;
        }

        /**
         * Does nothing here and build never checks it; Play Billing's build throws when pending
         * purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (m_Listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(m_Listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "billing service not connected");
    }

    public void startConnection(BillingClientStateListener listener) {
        // Connects at once and always reports OK here; Play Billing binds to the Play Store
        // service asynchronously and can report an error or a disconnect.
        m_IsConnected = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!m_IsConnected) {
            listener.onProductDetailsResponse(notConnected(), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.m_ProductId, product.m_ProductType));
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    /** The flow ends without payment: the listener hears USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!m_IsConnected) {
            return notConnected();
        }
        Log.d(TAG, "billing flow " + params + " ended without payment");
        m_PurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user did not pay"), null);
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!m_IsConnected) {
            listener.onQueryPurchasesResponse(notConnected(), new ArrayList<Purchase>());
            return;
        }
        Log.d(TAG, "owned " + params.getProductType() + " purchases: none");
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (!m_IsConnected) {
            listener.onConsumeResponse(notConnected(), params.getPurchaseToken());
            return;
        }
        Log.d(TAG, "consumed " + params.getPurchaseToken());
        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }
}
