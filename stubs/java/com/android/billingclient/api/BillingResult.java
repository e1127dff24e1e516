// Stand-in for Play Billing: BillingResult, a response code and its debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int m_ResponseCode;
    private final String m_DebugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        m_ResponseCode = responseCode;
        m_DebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_ResponseCode;
    }

    public String getDebugMessage() {
        return m_DebugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int m_ResponseCode;
        private String m_DebugMessage = "";

        public Builder setResponseCode(int responseCode) {
            m_ResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            m_DebugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(m_ResponseCode, m_DebugMessage);
        }
    }
}
