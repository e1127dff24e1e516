/*
 * Wraps IronSource rewarded video in a singleton created by the first getInstance, which registers
 * a static manual-load LevelPlay listener and starts the first load. showAd clears the reward flag
 * and plays a ready ad. onAdRewarded sets the flag, and onAdClosed reads it to decide whether to
 * report a completed view, user properties, lifetime-value events and a Firebase total before
 * notifying the caller and loading again. Revenue arrives through the static onAdRevenuePaid and
 * is kept in m_ImpressionData for the close callback.
 */
package com.talviria.thirdPartyAd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;
import com.talviria.bi.WarriorBI;
import com.talviria.common.WarriorEventType;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorTPRewardedAd {

    private static final String TAG = "WarriorTPRewardedAd";
    /**
     * Example: the first failed load finds the count at 0, retries and raises it to 1. The sixth
     * failure in a row finds it at 5, resets it and sends state 6 instead of reloading, so one
     * streak makes at most six load attempts.
     */
    private static final int RETRY_LOAD_MAX_COUNT = 5; //加载失败最大重试次数
    private static WarriorTPRewardedAd m_Inst = null;
    private Activity m_BindAct;
    /**
     * Set by onAdRewarded and read by onAdClosed. showAd clears it first and onAdClosed clears it
     * after notifying the caller, so a reward from one show never carries into the next.
     */
    private boolean m_IsReward = false;
    /**
     * True between a load request and its onAdReady or onAdLoadFailed; loadAd does nothing while
     * it is set.
     */
    private boolean m_IsLoadingAd = false;
    private int m_RetryLoadCount = 0; //当前已重试次数

    /**
     * These hold the position and scene id of the ad that actually started playing; open and close
     * reports use them, and failure reports use "0".
     */
    private String m_CurrentAdPos = "0";
    private String m_CurrentAdSceneId = "0";

    // impression展示数据
    private Map<String, Object> m_ImpressionData = null;

    // 回调
    private RewardedAdListener m_Listener = null;

    // Get & Set //////////////////////////////////////////////////////////////////////////////
    public static WarriorTPRewardedAd getInstance(Activity activity, RewardedAdListener listener) {
        // Only the first call stores the activity and listener; later calls return the existing
        // instance and ignore their arguments.
        if (m_Inst == null) {
            m_Inst = new WarriorTPRewardedAd();
            m_Inst.m_BindAct = activity;
            m_Inst.m_Listener = listener;

            // 设定激励回调的监听
            setRewardedVideoListener();

            m_Inst.loadAd();
        }
        return m_Inst;
    }

    // Method /////////////////////////////////////////////////////////////////////////////////////
    public static void onAdRevenuePaid(double value, String countryCode, String adProviderName) {
        if (m_Inst == null) return;

        // Stored on the instance because onAdClosed, eventLtv and event2FirebaseTotal all read the
        // latest impression data; each new impression replaces it.
        m_Inst.m_ImpressionData =
                WarriorBI.getInstance().packageMaxAdImpressionData(
                        countryCode,
                        value,
                        adProviderName,
                        "REWARDED"
                );

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "impressionData ->" + m_Inst.m_ImpressionData.toString());
        }

        // 上传BI事件
        WarriorBI.getInstance().event(WarriorEventType.AdView, m_Inst.m_ImpressionData);

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "impressionData 2 ->" + m_Inst.m_ImpressionData.toString());
        }

        // 上传AF的二类ecpm事件
        String sEcpm = WarriorBI.getInstance().getEcpm(m_Inst.m_ImpressionData);
        // One eCPM string drives both the AppsFlyer and the Firebase events, so they report the
        // same value.
        m_Inst.event2Appsflyer(sEcpm, countryCode, "REWARDED", adProviderName);

        // 上传Firebase的收益事件
        m_Inst.event2Firebase(sEcpm);
    }

    // 展示广告
    public boolean showAd(String adPos, String adSceneID) {
        m_IsReward = false;

        // State 1 goes out on every request. A ready ad then yields state 2 and later 3 or 8 from
        // the callbacks; a missing one yields state 4 and a load request.
        event2WarriorAnalytics(adPos, adSceneID, 1, 0, "");

        if (IronSource.isRewardedVideoAvailable()) {
            m_CurrentAdPos = adPos;
            m_CurrentAdSceneId = adSceneID;
            IronSource.showRewardedVideo();
            return true;
        }

        // 广告未准备好状态
        event2WarriorAnalytics(adPos,adSceneID, 4, 0, "");
        loadAd();

        return false;
    }

    private void loadAd() {
        if (m_IsLoadingAd) {
            Log.e(TAG, "正在加载广告中,不可再次调用加载");
            return;
        }
        m_IsLoadingAd = true;
        IronSource.loadRewardedVideo();
    }

    /*上传WarriorAnalytics事件
        ad_view
        添加参数：广告位id
     */
    private void event2WarriorAnalytics(String adPos, String adSceneID, int state, double revenue, String ad_network_name) {
        // When this config value is "1", only state 3 reaches ad_view; for example, a state 1 call
        // then sends nothing. Any other value sends every state with the same parameters.
        String needEvent = WarriorGame.getInstance().getGameConfig("warrior_thinking_ad_view_cut");
        if (needEvent.equals("1")) {
            if (state == 3) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ad_pos", adPos);
                params.put("state", state);
                params.put("revenue", revenue);
                params.put("sceneId", adSceneID);
                params.put("network_name",ad_network_name);
                WarriorAnalytics.getInstance().event("ad_view", params);
            }
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ad_pos", adPos);
            params.put("state", state);
            params.put("revenue", revenue);
            params.put("sceneId", adSceneID);
            params.put("network_name",ad_network_name);
            WarriorAnalytics.getInstance().event("ad_view", params);
        }
    }

    /*上传thinking analytics
        用户属性（adsuccess次数+普通用户属性）
     */
    private void event2TAUserProperty() {
        try {
            JSONObject userObject = new JSONObject();
            // total_ad_time is passed as 1 under USER_ADD on each call, and first_ad_time under
            // USER_SETONCE as the current time formatted for the GMT+8:00 zone. A JSONException is
            // only logged.
            userObject.put("total_ad_time", 1);
            WarriorThinkingAnalytics.getInstance().setUserProperties(WarriorThinkingAnalytics.USER_ADD,userObject);

            JSONObject onceObject = new JSONObject();
            onceObject.put("first_ad_time", WarriorUtil.GetDateFormat(
                    System.currentTimeMillis(),
                    "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties(WarriorThinkingAnalytics.USER_SETONCE, onceObject);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /*上传Appsflyer事件
        af_rv_ad_view
     */
    private void event2Appsflyer(String sEcpm, String countryCode, String adUnit, String adProviderName) {

        //二类eCPM事件 af_rv_ad_view
        String needEvent = WarriorGame.getInstance().getGameConfig("warrior_af_rv_ad_view");
        // The af_rv_ad_view event depends on its config switch, while the ad revenue log below is
        // sent for every impression.
        if (needEvent.equals("1")) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("af_revenue", sEcpm);
            params.put("af_currency", "USD");
            AppsFlyerLib.getInstance().logEvent(m_BindAct, "af_rv_ad_view", params);
        }

        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("country", countryCode);
        additionalParameters.put("ad_unit", adUnit);
        additionalParameters.put("ad_type", AppsFlyerAdNetworkEventType.REWARDED.toString());
        additionalParameters.put("placement", "place");
        additionalParameters.put("ecpm_payload", "encrypt");

        // The amount is the eCPM string parsed to a double, in US dollars, attributed to
        // IronSource mediation with the ad network name as the provider.
        AppsFlyerAdRevenue.logAdRevenue(
                adProviderName,     //平台名称
                MediationNetwork.ironsource,
                Currency.getInstance(Locale.US),
                Double.parseDouble(sEcpm), // 单次展示收益
                additionalParameters
        );
    }

    /*上传Firebase事件
        Ad_Impression_Revenue
     */
    private void event2Firebase(String ecpm) {
        Bundle params = new Bundle();
        params.putDouble("value", Double.parseDouble(ecpm));
        params.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", params);
    }

    // 记录广告total收益
    private void event2FirebaseTotal() {
        // Adds this impression's eCPM to a total kept in WarriorGameInfo and reports the total
        // once it reaches the threshold.
        Double ecpmDouble = WarriorBI.getInstance().getEcpmToDouble(m_ImpressionData);

        WarriorGameInfo.getInstance().addFirebaseTotalRevenue(ecpmDouble);
        double firebaseTotal = WarriorGameInfo.getInstance().getAdTotalFirebaseEventRevenue();
        // Example, with the stored total starting at zero and growing by each added eCPM: three
        // rewarded closes worth 0.004 each give 0.004, 0.008, then 0.012. Only the third sends
        // Total_Ads_Revenue, with 0.012, and the clear makes counting restart.
        if ((firebaseTotal >= 0.01f)) {  // 满0.01刀再上传total值
            Bundle params = new Bundle();
            params.putDouble("value", firebaseTotal);
            params.putString("currency", "USD");
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", params);
            WarriorGameInfo.getInstance().clearFirebaseTotalRevenue();  // 清理数据

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "Total_Ads_Revenue 事件:" + params.toString());
            }
        }
    }

    /**
     * Adds the latest eCPM and one ad to the stored lifetime totals. It then asks the game for the
     * LTV event names that these totals and the account age qualify for, and sends each name not
     * yet recorded to AppsFlyer and Firebase with the total revenue.
     */
    private void eventLtv() {
        // 累加
        Double ecpmDouble = WarriorBI.getInstance().getEcpmToDouble(m_ImpressionData);
        WarriorGameInfo.getInstance().addAdTotalRevenue(ecpmDouble);
        WarriorGameInfo.getInstance().addAdTotalNum(1);

        // 获取累加结果
        int totalAdNum = WarriorGameInfo.getInstance().getAdTotalNum();
        double totalAdRevenue = WarriorGameInfo.getInstance().getAdTotalRevenue();
        // Age in seconds, taking the stored role creation time as a seconds timestamp.
        long userTime = System.currentTimeMillis() / 1000 - WarriorGameInfo.getInstance().getCreateRoleTimeStamp();

        // 寻找新目标LTV
        List<String> newLtvEvent = WarriorGame.getInstance().getLtvEvent(userTime, totalAdRevenue, totalAdNum);

        // 查看已上传ltv数据
        String record = WarriorGameInfo.getInstance().getLtvEventRecord();
        // The record is a comma-separated list of event names already sent.
        String[] recordArray = record.split(",");

        // 遍历newLtvEvent字符串队列，是否存在于record中，找出新事件
        for (int i = 0; i < newLtvEvent.size(); i++) {
            boolean isRecorded = false;
            for (int n = 0; n < recordArray.length; n++) {
                if (newLtvEvent.get(i).equals(recordArray[n])) {
                    isRecorded = true;
                    break;
                }
            }

            if (!isRecorded) {
                // 上传
                Map<String, Object> params = new HashMap<String, Object>();
                // Both events carry the accumulated total revenue, not this impression's eCPM.
                params.put("af_revenue", totalAdRevenue);
                params.put("af_currency", "USD");
                AppsFlyerLib.getInstance().logEvent(m_BindAct, newLtvEvent.get(i), params);

                // 记录
                WarriorGameInfo.getInstance().insertLtvEvent(newLtvEvent.get(i));

                Bundle paramsLtvEvent = new Bundle();
                paramsLtvEvent.putDouble("value", totalAdRevenue);
                paramsLtvEvent.putString("currency", "USD");
                WarriorFirebaseAnalytics.getInstance().event(newLtvEvent.get(i), paramsLtvEvent);
            }
        }
    }

    // LevelPlay Listener //////////////////////////////////////////////////////////////////////////////
    public static void setRewardedVideoListener() {
        // The listener is static, so it reaches the singleton only through m_Inst; most callbacks
        // return early while m_Inst is null.
        IronSource.setLevelPlayRewardedVideoManualListener(new LevelPlayRewardedVideoManualListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                if (m_Inst == null) return;

                Log.e(TAG, "有广告准备好");

                // Clearing both flags re-enables loadAd and gives the next failure streak a full
                // set of retries.
                m_Inst.m_IsLoadingAd = false; // 允许再次loadAd
                m_Inst.m_RetryLoadCount = 0;
            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                if (m_Inst == null) return;

                Log.e(TAG, "广告加载失败");

                m_Inst.event2WarriorAnalytics("0", "0",5, 0,"");

                // 尝试重新加载
                m_Inst.m_IsLoadingAd = false;
                // The loading flag was cleared just above, so this retry's loadAd is not skipped.
                if(m_Inst.m_RetryLoadCount < RETRY_LOAD_MAX_COUNT) {
                    m_Inst.m_RetryLoadCount++;
                    m_Inst.loadAd();
                } else {
                    // After the last retry nothing reloads until a show attempt or a close calls
                    // loadAd, which then starts a fresh streak.
                    m_Inst.m_RetryLoadCount = 0; // 清理为0
                    m_Inst.event2WarriorAnalytics("0", "0",6, 0,"");
                }

            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                if (m_Inst == null) return;

                m_Inst.event2WarriorAnalytics(m_Inst.m_CurrentAdPos, m_Inst.m_CurrentAdSceneId, 2, 0,"");
            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                if (m_Inst == null) return;

                Log.e(TAG, "广告展示失败：" + ironSourceError.getErrorMessage() + ", errorCode:" + ironSourceError.getErrorCode());
                // The caller is told about the failure first; state 7 is reported and a new load
                // follows.
                m_Inst.m_Listener.onAdDisplayFailed(ironSourceError.getErrorMessage());

                m_Inst.event2WarriorAnalytics("0","0",7, 0,"");

                // 重新加载新的广告
                m_Inst.loadAd();
            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                m_Inst.m_IsReward  = true;
            }

            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {

            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                if (m_Inst == null) return;

                // 查看是否有奖励
                if (m_Inst.m_IsReward) {
                    // A rewarded close is reported as state 3 with the latest impression's eCPM
                    // and network name. The same stored data feeds the user-property, LTV and
                    // Firebase total steps below.
                    String sEcpm = WarriorBI.getInstance().getEcpm(m_Inst.m_ImpressionData);
                    String networkName = "";
                    try {
                        // String.valueOf turns a missing key into the text "null"; any exception,
                        // such as one from absent impression data, leaves the empty default.
                        networkName = String.valueOf(m_Inst.m_ImpressionData.get("network_name"));
                    } catch (Exception e){}
                    m_Inst.event2WarriorAnalytics(m_Inst.m_CurrentAdPos, m_Inst.m_CurrentAdSceneId, 3, Double.parseDouble(sEcpm),networkName);

                    m_Inst.event2TAUserProperty();

                    // ltv
                    m_Inst.eventLtv();

                    // firebase total ad
                    m_Inst.event2FirebaseTotal();
                } else {
                    // A close without a reward reports state 8 with position "0" and sends none of
                    // the revenue events.
                    m_Inst.event2WarriorAnalytics("0", "0", 8, 0,"");
                }

                // The caller gets the flag before it is cleared, and the next ad is loaded whether
                // or not a reward was earned.
                m_Inst.m_Listener.onAdHidden(m_Inst.m_IsReward);
                m_Inst.m_IsReward = false;

                // 广告关闭后，重新加载新的广告
                m_Inst.loadAd();
            }
        });
    }

    // Interface /////////////////////////////////////////////////////////////////////////////
    public interface RewardedAdListener {
        void onAdDisplayFailed(String reason);
        void onAdHidden(boolean isRewarded);
    }
}
