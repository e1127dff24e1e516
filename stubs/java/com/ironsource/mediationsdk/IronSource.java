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

    // All state is kept in one instance, made on first use.
    private static IronSource m_Inst = null;

    private String m_AppKey = null;
    private boolean m_IsInited = false;
    private boolean m_IsRewardedVideoAvailable = false;
    private boolean m_IsInterstitialReady = false;
    private LevelPlayRewardedVideoManualListener m_RewardedVideoListener = null;
    private LevelPlayInterstitialListener m_InterstitialListener = null;
    private final List<ImpressionDataListener> m_ImpressionDataListeners = new ArrayList<>();

    private static IronSource inst() {
        if (m_Inst == null) {
            m_Inst = new IronSource();
        }
        return m_Inst;
    }

    // Completes only for a non-empty app key; otherwise the listener is never called.
    public static void init(Activity activity, String appKey, InitializationListener listener) {
        IronSource ironSource = inst();
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init failed: empty app key");
            return;
        }
        ironSource.m_AppKey = appKey;
        ironSource.m_IsInited = true;
        Log.d(TAG, "init complete, app key " + ironSource.m_AppKey);
        listener.onInitializationComplete();
    }

    /**
     * The stub only logs this, while the real call makes the SDK follow changes in network
     * connectivity.
     */
    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "shouldTrackNetworkState " + track);
    }

    /**
     * The stub only logs this, unlike the real call, which passes the activity's resume to the
     * SDK.
     */
    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    /**
     * The stub only logs this, unlike the real call, which passes the activity's pause to the SDK.
     */
    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        inst().m_ImpressionDataListeners.add(listener);
    }

    // Rewarded video ////////////////////////////////////////////////////////////////////////////
    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        inst().m_RewardedVideoListener = listener;
    }

    public static void loadRewardedVideo() {
        IronSource ironSource = inst();
        if (!ironSource.m_IsInited) {
            Log.e(TAG, "loadRewardedVideo failed: not initialized");
            if (ironSource.m_RewardedVideoListener != null) {
                ironSource.m_RewardedVideoListener.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "IronSource is not initialized"));
            }
            return;
        }
        // Every load after init succeeds here at once; a real load can fail, for example when no
        // ad is filled.
        ironSource.m_IsRewardedVideoAvailable = true;
        Log.d(TAG, "rewarded video loaded");
        if (ironSource.m_RewardedVideoListener != null) {
            ironSource.m_RewardedVideoListener.onAdReady(new AdInfo());
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return inst().m_IsRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        IronSource ironSource = inst();
        LevelPlayRewardedVideoManualListener listener = ironSource.m_RewardedVideoListener;
        if (!ironSource.m_IsRewardedVideoAvailable) {
            Log.e(TAG, "showRewardedVideo failed: no ad available");
            if (listener != null) {
                listener.onAdShowFailed(new IronSourceError(ERROR_NO_AD_AVAILABLE, "No rewarded video available"), new AdInfo());
            }
            return;
        }
        // The shown ad is used up.
        ironSource.m_IsRewardedVideoAvailable = false;
        Log.d(TAG, "showRewardedVideo");
        AdInfo adInfo = new AdInfo();
        if (listener != null) {
            listener.onAdOpened(adInfo);
        }
        dispatchImpression("rewarded_video");
        if (listener != null) {
            // Here the reward always comes before the close; with the real SDK these two callbacks
            // may arrive in either order.
            listener.onAdRewarded(new Placement(), adInfo);
            listener.onAdClosed(adInfo);
        }
    }

    // Interstitial //////////////////////////////////////////////////////////////////////////////
    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        inst().m_InterstitialListener = listener;
    }

    public static void loadInterstitial() {
        IronSource ironSource = inst();
        if (!ironSource.m_IsInited) {
            Log.e(TAG, "loadInterstitial failed: not initialized");
            if (ironSource.m_InterstitialListener != null) {
                ironSource.m_InterstitialListener.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "IronSource is not initialized"));
            }
            return;
        }
        ironSource.m_IsInterstitialReady = true;
        Log.d(TAG, "interstitial loaded");
        if (ironSource.m_InterstitialListener != null) {
            ironSource.m_InterstitialListener.onAdReady(new AdInfo());
        }
    }

    public static boolean isInterstitialReady() {
        return inst().m_IsInterstitialReady;
    }

    public static void showInterstitial() {
        IronSource ironSource = inst();
        LevelPlayInterstitialListener listener = ironSource.m_InterstitialListener;
        if (!ironSource.m_IsInterstitialReady) {
            Log.e(TAG, "showInterstitial failed: no ad available");
            if (listener != null) {
                listener.onAdShowFailed(new IronSourceError(ERROR_NO_AD_AVAILABLE, "No interstitial available"), new AdInfo());
            }
            return;
        }
        // The shown ad is used up.
        ironSource.m_IsInterstitialReady = false;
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
        for (ImpressionDataListener listener : new ArrayList<>(inst().m_ImpressionDataListeners)) {
            listener.onImpressionSuccess(data);
        }
    }
}
