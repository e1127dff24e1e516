// Stand-in for IronSource's ImpressionData: what one shown ad earned, and where.
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {

    private final String m_AdUnit;
    private final String m_AdNetwork;
    private final String m_Country;
    private final Double m_Revenue;

    /**
     * The real class has many more fields, such as placement and precision; this stub carries
     * four.
     */
    public ImpressionData(String adUnit, String adNetwork, String country, Double revenue) {
        m_AdUnit = adUnit;
        m_AdNetwork = adNetwork;
        m_Country = country;
        m_Revenue = revenue;
    }

    // "rewarded_video" or "interstitial"
    public String getAdUnit() {
        return m_AdUnit;
    }

    public String getAdNetwork() {
        return m_AdNetwork;
    }

    // ISO 3166-1 alpha-2
    public String getCountry() {
        return m_Country;
    }

    // USD
    public Double getRevenue() {
        return m_Revenue;
    }

    @Override
    public String toString() {
        return "ImpressionData{adUnit=" + m_AdUnit + ", adNetwork=" + m_AdNetwork
                + ", country=" + m_Country + ", revenue=" + m_Revenue + "}";
    }
}
