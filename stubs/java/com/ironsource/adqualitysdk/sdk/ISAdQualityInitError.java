// Stand-in for IronSource ad quality's ISAdQualityInitError: why the ad quality SDK did not start.
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
    EMPTY_APP_KEY
}
