// Stand-in for IronSource mediation (LevelPlay): init with an app key, manual load and show of rewarded video and
// interstitial, impression data listeners. Callbacks run synchronously on the caller's thread.
// The ads it serves are its own: network "ironSource", the device's country, REVENUE_PER_IMPRESSION USD each.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IronSource {

    private static final String TAG = "IronSource";

    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_NO_AD_AVAILABLE = 2;

    private static final String AD_NETWORK = "ironSource";
    private static final double REVENUE_PER_IMPRESSION = 0.004;

    private static String m_AppKey = null;
    private static boolean m_IsInited = false;
    private static boolean m_IsRewardedVideoAvailable = false;
    private static boolean m_IsInterstitialReady = false;
    private static LevelPlayRewardedVideoManualListener m_RewardedVideoListener = null;
    private static LevelPlayInterstitialListener m_InterstitialListener = null;
    private static final List<ImpressionDataListener> m_ImpressionDataListeners = new ArrayList<>();

    // Completes only for a non-empty app key; otherwise the listener is never called.
    public static void init(Activity activity, String appKey, InitializationListener listener) {
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init failed: empty app key");
            return;
        }
        m_AppKey = appKey;
        m_IsInited = true;
        Log.d(TAG, "init complete, app key " + m_AppKey);
        listener.onInitializationComplete();
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "shouldTrackNetworkState " + track);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        m_ImpressionDataListeners.add(listener);
    }

    // Rewarded video ////////////////////////////////////////////////////////////////////////////
    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        m_RewardedVideoListener = listener;
    }

    public static void loadRewardedVideo() {
        if (!m_IsInited) {
            Log.e(TAG, "loadRewardedVideo failed: not initialized");
            if (m_RewardedVideoListener != null) {
                m_RewardedVideoListener.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "IronSource is not initialized"));
            }
            return;
        }
        m_IsRewardedVideoAvailable = true;
        Log.d(TAG, "rewarded video loaded");
        if (m_RewardedVideoListener != null) {
            m_RewardedVideoListener.onAdReady(new AdInfo());
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return m_IsRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        LevelPlayRewardedVideoManualListener listener = m_RewardedVideoListener;
        if (!m_IsRewardedVideoAvailable) {
            Log.e(TAG, "showRewardedVideo failed: no ad available");
            if (listener != null) {
                listener.onAdShowFailed(new IronSourceError(ERROR_NO_AD_AVAILABLE, "No rewarded video available"), new AdInfo());
            }
            return;
        }
        // The shown ad is used up.
        m_IsRewardedVideoAvailable = false;
        Log.d(TAG, "showRewardedVideo");
        AdInfo adInfo = new AdInfo();
        if (listener != null) {
            listener.onAdOpened(adInfo);
        }
        dispatchImpression("rewarded_video");
        if (listener != null) {
            listener.onAdRewarded(new Placement(), adInfo);
            listener.onAdClosed(adInfo);
        }
    }

    // Interstitial //////////////////////////////////////////////////////////////////////////////
    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        m_InterstitialListener = listener;
    }

    public static void loadInterstitial() {
        if (!m_IsInited) {
            Log.e(TAG, "loadInterstitial failed: not initialized");
            if (m_InterstitialListener != null) {
                m_InterstitialListener.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "IronSource is not initialized"));
            }
            return;
        }
        m_IsInterstitialReady = true;
        Log.d(TAG, "interstitial loaded");
        if (m_InterstitialListener != null) {
            m_InterstitialListener.onAdReady(new AdInfo());
        }
    }

    public static boolean isInterstitialReady() {
        return m_IsInterstitialReady;
    }

    public static void showInterstitial() {
        LevelPlayInterstitialListener listener = m_InterstitialListener;
        if (!m_IsInterstitialReady) {
            Log.e(TAG, "showInterstitial failed: no ad available");
            if (listener != null) {
                listener.onAdShowFailed(new IronSourceError(ERROR_NO_AD_AVAILABLE, "No interstitial available"), new AdInfo());
            }
            return;
        }
        // The shown ad is used up.
        m_IsInterstitialReady = false;
        Log.d(TAG, "showInterstitial");
        AdInfo adInfo = new AdInfo();
        if (listener != null) {
            listener.onAdOpened(adInfo);
        }
        dispatchImpression("interstitial");
        if (listener != null) {
            listener.onAdClosed(adInfo);
        }
    }

    private static void dispatchImpression(String adUnit) {
        ImpressionData data = new ImpressionData(adUnit, AD_NETWORK, Locale.getDefault().getCountry(), REVENUE_PER_IMPRESSION);
        Log.d(TAG, "impression " + data);
        // A copy, so a listener may add another while this runs.
        for (ImpressionDataListener listener : new ArrayList<>(m_ImpressionDataListeners)) {
            listener.onImpressionSuccess(data);
        }
    }
}
