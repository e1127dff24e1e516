// Stand-in for Play Billing: ConsumeParams, the purchase token to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
    private final String m_PurchaseToken;

    private ConsumeParams(String purchaseToken) {
        m_PurchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return m_PurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_PurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_PurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Play Billing throws IllegalArgumentException for an unset token, but this build accepts
         * null.
         */
        public ConsumeParams build() {
            return new ConsumeParams(m_PurchaseToken);
        }
    }
}
