// Stand-in for IronSource's IntegrationHelper: reports, in the log, what the IronSource stand-in has ready.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

public class IntegrationHelper {

    private static final String TAG = "IronSource";

    public static void validateIntegration(Activity activity) {
        Log.d(TAG, "validateIntegration " + activity.getClass().getName()
                + ": rewarded video available " + IronSource.isRewardedVideoAvailable()
                + ", interstitial ready " + IronSource.isInterstitialReady());
    }
}
