// Stand-in for Play Billing: QueryPurchasesParams, the product type of an owned-purchases query.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String m_ProductType;

    private QueryPurchasesParams(String productType) {
        m_ProductType = productType;
    }

    public String getProductType() {
        return m_ProductType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_ProductType;

        public Builder setProductType(String productType) {
            m_ProductType = productType;
            return this;
        }

        /**
         * Play Billing throws IllegalArgumentException for an unset type, but this build accepts
         * null.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(m_ProductType);
        }
    }
}
