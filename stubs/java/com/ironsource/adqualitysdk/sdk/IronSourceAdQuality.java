// Stand-in for IronSource's ad quality SDK: initialize succeeds for a non-empty app key and fails otherwise,
// told synchronously to the config's listener.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

public class IronSourceAdQuality {

    private static final String TAG = "IronSourceAdQuality";
    private static IronSourceAdQuality m_Inst = null;

    public static IronSourceAdQuality getInstance() {
        if (m_Inst == null) {
            m_Inst = new IronSourceAdQuality();
        }
        return m_Inst;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        ISAdQualityInitListener listener = config.getAdQualityInitListener();
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "initialize failed: empty app key");
            if (listener != null) {
                listener.adQualitySdkInitFailed(ISAdQualityInitError.EMPTY_APP_KEY, "empty app key");
            }
            return;
        }
        Log.d(TAG, "initialized, app key " + appKey);
        if (listener != null) {
            listener.adQualitySdkInitSuccess();
        }
    }
}
