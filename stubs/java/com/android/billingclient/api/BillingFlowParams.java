// Stand-in for Play Billing: BillingFlowParams, the product and the buyer's obfuscated ids of a billing flow.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private final String m_ObfuscatedAccountId;
    private final String m_ObfuscatedProfileId;
    private final List<ProductDetailsParams> m_ProductDetailsParamsList;

    private BillingFlowParams(Builder builder) {
        m_ObfuscatedAccountId = builder.m_ObfuscatedAccountId;
        m_ObfuscatedProfileId = builder.m_ObfuscatedProfileId;
        m_ProductDetailsParamsList = builder.m_ProductDetailsParamsList;
    }

    @Override
    public String toString() {
        StringBuilder products = new StringBuilder();
        if (m_ProductDetailsParamsList != null) {
            for (ProductDetailsParams params : m_ProductDetailsParamsList) {
                products.append(params.m_ProductDetails.getProductId()).append(' ');
            }
        }
        return "BillingFlowParams{products=" + products.toString().trim()
                + ", account=" + m_ObfuscatedAccountId + ", profile=" + m_ObfuscatedProfileId + "}";
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_ObfuscatedAccountId;
        private String m_ObfuscatedProfileId;
        private List<ProductDetailsParams> m_ProductDetailsParamsList;

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            m_ObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            m_ObfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            m_ProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Unlike Play Billing's builder, which throws IllegalArgumentException when no product
         * details are set, this build accepts a null or empty list.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails m_ProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            m_ProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails m_ProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                m_ProductDetails = productDetails;
                return this;
            }

            /**
             * Play Billing rejects a ProductDetailsParams without ProductDetails, but this build
             * accepts null.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_ProductDetails);
            }
        }
    }
}
