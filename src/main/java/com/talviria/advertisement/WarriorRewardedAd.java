/*
 * Singleton front end for the local rewarded ad. initSDK must come first: it binds the activity
 * that launches the player and loads the ad list. Until then, setAdListener, isReady and showAd
 * log an error and do nothing. showAd picks a random ad and starts WarriorMediaActivity, which
 * calls the four callback methods below. They pass events straight to the listener, so one must be
 * set before an ad is shown.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class WarriorRewardedAd {

    private static final String TAG = "WarriorRewardedAd";

    private static WarriorRewardedAd m_Inst;

    private Activity m_BindActivity;

    public static WarriorRewardedAd getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorRewardedAd();
        }
        return m_Inst;
    }

    private AdListener m_AdListener;

    private boolean m_IsInited = false;

    public void initSDK(Activity activity) {
        m_BindActivity = activity;

        WarriorRewardedAdData.getInstance().loadLocalConfig();

        m_IsInited = true;

    }

    public void setAdListener(AdListener listener) {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法设置监听");
            return;
        }
        m_AdListener = listener;
    }

    /**
     * Once initialized this always returns true; no ad is loaded in advance.
     */
    public boolean isReady() {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法获取广告准备状态");
            return false;
        }

        //模拟广告准备工作
        return true;
    }

    public void showAd() {

        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法展示广告");
            return;
        }

        //本地广告逻辑
        WarriorRewardedAdData.getInstance().randomAd();

        Intent starter = new Intent(m_BindActivity, WarriorMediaActivity.class);
        m_BindActivity.startActivity(starter);
    }

    public void adImpressionRevenueCallback() {
        WarriorRewardedAdData.RewardedAdInfo adInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();
        // Reports the price and name of the ad currently chosen to play.
        m_AdListener.onAdImpressionRevenue(adInfo.price, adInfo.name);
    }

    public void adFailedCallback(String msg) {
        m_AdListener.onAdFailed(msg);
    }

    public void adCloseCallback() {
        m_AdListener.onAdClose();
    }

    public void adRewardCallback() {
        m_AdListener.onAdReward(true);
    }

    public interface AdListener {
        public void onAdImpressionRevenue(double revenue, String name);

        public void onAdFailed(String msg);

        public void onAdClose();

        public void onAdReward(boolean isReward);
    }
}
