// Stand-in for Play Billing: ProductDetails, a product found by a details query.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String m_ProductId;
    private final String m_ProductType;

    ProductDetails(String productId, String productType) {
        m_ProductId = productId;
        m_ProductType = productType;
    }

    public String getProductId() {
        return m_ProductId;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + m_ProductId + ", productType=" + m_ProductType + "}";
    }
}
