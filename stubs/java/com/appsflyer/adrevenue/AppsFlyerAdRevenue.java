// Stand-in for AppsFlyer's ad revenue SDK: each reported ad revenue is logged, one line, under the tag "AppsFlyerAdRevenue".
package com.appsflyer.adrevenue;

import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerAdRevenue {

    private static final String TAG = "AppsFlyerAdRevenue";

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency,
                                    double revenue, Map<String, String> additionalParameters) {
        Log.d(TAG, "logAdRevenue " + monetizationNetwork + " " + mediationNetwork + " " + revenue + " "
                + currency.getCurrencyCode() + " " + (additionalParameters == null ? "{}" : new TreeMap<>(additionalParameters)));
    }
}
