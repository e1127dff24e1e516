/*
 * Wraps IronSource interstitial ads in a singleton. The first getInstance binds the activity and
 * the caller's listener, registers the LevelPlay callbacks and starts loading. showAd plays a
 * ready ad or else requests a load, and the callbacks load again after each close, show failure or
 * load failure; load failures are retried up to a fixed count. Each step is reported as a numbered
 * state in the ad_interstitial_view analytics event. Impression revenue arrives separately through
 * the static onAdRevenuePaid, which stores packaged impression data that the close callback later
 * reads for its revenue value.
 */
package com.talviria.thirdPartyAd;

import android.app.Activity;
import android.os.Bundle;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.talviria.bi.WarriorBI;
import com.talviria.common.WarriorEventType;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;

public class WarriorTPInterstitialAd {

    private static final String TAG = "WarriorTPRewardedAd";
    /**
     * Example: the first failed load finds the count at 0, retries and raises it to 1. The sixth
     * failure in a row finds it at 5, resets it and sends state 6 instead of reloading, so one
     * failure streak makes at most six load attempts.
     */
    private static final int RETRY_LOAD_MAX_COUNT = 5; //加载失败最大重试次数
    private static WarriorTPInterstitialAd m_Inst = null;
    private Activity m_BindAct;
    /**
     * True from a load request until onAdReady or onAdLoadFailed. While it is set loadAd does
     * nothing, so repeated show attempts don't stack load requests.
     */
    private boolean m_IsLoadingAd = false;
    private int m_RetryLoadCount = 0; //当前已重试次数

    /**
     * Holds the position of the ad that last started showing; failure reports use "0" instead.
     */
    private String m_CurrentAdPos = "0";

    // impression展示数据
    private Map<String, Object> m_ImpressionData = null;

    // 回调
    private InterstitialAdListener m_InterstitialAdListener = null;

    // Get & Set //////////////////////////////////////////////////////////////////////////////
    public static WarriorTPInterstitialAd getInstance(Activity activity, InterstitialAdListener listener) {
        // Only the first call uses its arguments; later calls return the existing instance and
        // ignore the activity and listener passed.
        if (m_Inst == null) {
            m_Inst = new WarriorTPInterstitialAd();
            m_Inst.m_BindAct = activity;
            m_Inst.m_InterstitialAdListener = listener;
            m_Inst.setInterstitialListener();
            m_Inst.loadAd();
        }
        return m_Inst;
    }

    // Method /////////////////////////////////////////////////////////////////////////////////////
    public static void onAdRevenuePaid(double value, String countryCode, String adProviderName) {
        // Impressions reported before the singleton exists are dropped.
        if (m_Inst == null) return;

        // Kept on the instance because onAdClosed reads it for the revenue of its state 3 event;
        // each new impression replaces it.
        m_Inst.m_ImpressionData =
                WarriorBI.getInstance().packageMaxAdImpressionData(
                        countryCode,
                        value,
                        adProviderName,
                        "INTER"
                );

        // 上传BI事件
        WarriorBI.getInstance().event(WarriorEventType.AdView, m_Inst.m_ImpressionData);

        // 上传Firebase的收益事件
        String sEcpm = WarriorBI.getInstance().getEcpm(m_Inst.m_ImpressionData);
        // The Firebase value is the eCPM string as returned by getEcpm, tagged as USD.
        m_Inst.event2Firebase(sEcpm);
    }

    // 展示广告
    public boolean showAd(String adPos) {
        // State 1 is sent on every call, whether or not an ad is ready. A ready ad then leads to
        // states 2 and 3 from the callbacks; a missing one leads to state 4 and a load request.
        event2WarriorAnalytics(adPos, 1, "0");

        if (IronSource.isInterstitialReady()) {
            // The position is recorded only when a show starts, so the open and close events carry
            // the position of the ad actually shown.
            m_CurrentAdPos = adPos;
            IronSource.showInterstitial();
            return true;
        }

        // 广告未准备好状态
        event2WarriorAnalytics(adPos, 4, "0");
        loadAd();

        return false;
    }

    private void loadAd() {
        if (m_IsLoadingAd) {
            return;
        }
        m_IsLoadingAd = true;
        IronSource.loadInterstitial();
    }

    /*上传WarriorAnalytics事件
        ad_interstitial_view
     */
    private void event2WarriorAnalytics(String adPos, int state, String revenue) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ad_pos", adPos);
        params.put("state", state);
        params.put("revenue", revenue);
        WarriorAnalytics.getInstance().event("ad_interstitial_view", params);
    }

    private void event2Firebase(String ecpm) {
        Bundle params = new Bundle();
        params.putString("value", ecpm);
        params.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", params);
    }

    // Listener //////////////////////////////////////////////////////////////////////////////
    private void setInterstitialListener() {
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                // Clearing both flags lets the next loadAd go through and gives the next failure
                // streak a full set of retries.
                m_IsLoadingAd = false; // 允许再次loadAd
                m_RetryLoadCount = 0;
            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                event2WarriorAnalytics("0", 5, "0");

                // 尝试重新加载
                m_IsLoadingAd = false;
                // The loading flag was cleared just above, so this retry's loadAd is not skipped.
                if (m_RetryLoadCount < RETRY_LOAD_MAX_COUNT) {
                    m_RetryLoadCount++;
                    loadAd();
                } else {
                    // After the last retry nothing reloads until showAd or a close calls loadAd,
                    // which then starts a fresh streak.
                    m_RetryLoadCount = 0; // 清理为0
                    event2WarriorAnalytics("0", 6, "0");
                }
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                event2WarriorAnalytics(m_CurrentAdPos, 2, "0");
            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                // The caller is told about the failure before state 7 is reported and a new load
                // is requested.
                m_InterstitialAdListener.onAdDisplayFailed(ironSourceError.getErrorMessage());
                event2WarriorAnalytics("0", 7, "0");

                // 重新加载新的广告
                loadAd();
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                // The revenue comes from the latest stored impression data, not from adInfo; the
                // caller is notified after the report and before the reload.
                event2WarriorAnalytics(m_CurrentAdPos, 3, WarriorBI.getInstance().getEcpm(m_ImpressionData));
                m_InterstitialAdListener.onAdHidden();

                // 广告关闭后，重新加载新的广告
                loadAd();
            }
        });
    }

    // Interface /////////////////////////////////////////////////////////////////////////////
    public interface InterstitialAdListener {
        void onAdDisplayFailed(String reason);
        void onAdHidden();
    }
}
