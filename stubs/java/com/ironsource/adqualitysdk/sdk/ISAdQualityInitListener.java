// Stand-in for IronSource ad quality's ISAdQualityInitListener: told whether the ad quality SDK started.
package com.ironsource.adqualitysdk.sdk;

public interface ISAdQualityInitListener {

    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
