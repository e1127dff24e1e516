// Stand-in for AppsFlyer ad revenue's AppsFlyerAdNetworkEventType: the ad format of a revenue report.
package com.appsflyer.adrevenue.adnetworks;

public enum AppsFlyerAdNetworkEventType {
    REWARDED
}
