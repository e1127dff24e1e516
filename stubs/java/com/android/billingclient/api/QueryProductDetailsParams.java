// Stand-in for Play Billing: QueryProductDetailsParams, the products (id and type) a details query asks for.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> m_ProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        m_ProductList = productList;
    }

    List<Product> getProductList() {
        return m_ProductList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> m_ProductList;

        public Builder setProductList(List<Product> productList) {
            m_ProductList = productList;
            return this;
        }

        /**
         * Play Billing throws when the list is null, empty or of mixed product types, but this
         * build checks nothing.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_ProductList);
        }
    }

    public static final class Product {
        final String m_ProductId;
        final String m_ProductType;

        private Product(String productId, String productType) {
            m_ProductId = productId;
            m_ProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String m_ProductId;
            private String m_ProductType;

            public Builder setProductId(String productId) {
                m_ProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_ProductType = productType;
                return this;
            }

            /**
             * Play Billing requires both id and type, but this build accepts nulls.
             */
            public Product build() {
                return new Product(m_ProductId, m_ProductType);
            }
        }
    }
}
