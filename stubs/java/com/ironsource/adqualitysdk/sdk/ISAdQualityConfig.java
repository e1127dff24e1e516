// Stand-in for IronSource ad quality's ISAdQualityConfig: the init listener, set through its Builder.
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {

    private final ISAdQualityInitListener m_AdQualityInitListener;

    private ISAdQualityConfig(ISAdQualityInitListener listener) {
        m_AdQualityInitListener = listener;
    }

    ISAdQualityInitListener getAdQualityInitListener() {
        return m_AdQualityInitListener;
    }

    public static class Builder {

        private ISAdQualityInitListener m_AdQualityInitListener = null;

        public Builder setAdQualityInitListener(ISAdQualityInitListener listener) {
            m_AdQualityInitListener = listener;
            return this;
        }

        /**
         * Only the init listener is carried; the real builder also takes settings such as a user
         * id and test mode.
         */
        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(m_AdQualityInitListener);
        }
    }
}
