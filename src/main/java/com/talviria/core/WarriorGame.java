/*
 * Central entry point for the SDK. It binds an activity, loads string pairs from an XML resource,
 * and uses those pairs to decide which optional subsystems init starts. getGameConfig serves the
 * pairs afterwards and requires that loading has already run. The AppsFlyer id is pushed to the
 * reporting singletons at the start of init and again on any later setAppsFlyerId call.
 * getLtvEvent matches ltv thresholds from WarriorBI against play time, revenue and ad count. The
 * lifecycle methods forward activity callbacks to the game-info, ad and login singletons.
 */
package com.talviria.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.talviria.bi.WarriorBI;
import com.talviria.bi.WarriorThinkingBI;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.configControl.WarriorInterstitialControl;
import com.talviria.fcm.WarriorFirebaseMessage;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorGoogleLogin;
import com.talviria.statistics.WarriorStatisticsSDK;
import com.talviria.thirdPartyAd.WarriorTPAdSdk;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorGame {

    private static final String TAG = "WarriorGame";

    private static WarriorGame m_Inst = null;

    /**
     * Set only at the end of init, so an exception partway through leaves it false and a later
     * call runs again.
     */
    private boolean m_IsInited = false;

    private Activity m_BindAct;

    /**
     * Must be set before init for the parameter dump to be logged; WarriorInterstitialControl also
     * reads it for its own logging.
     */
    private boolean m_DebugMode = false;

    private Map<String, String> m_GameConfigParams;

    private String m_AppsFlyerId = "";

    public static WarriorGame getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorGame();
        }
        return m_Inst;
    }

    /**
     * loadGameConfigParams must run before every getGameConfig call below. A missing key yields
     * "", which leaves the matching subsystem off.
     */
    public void init(Activity act, int resId){
        if(m_IsInited){
            Log.e(TAG, "重复初始化");
            return;
        }

        // Uses act directly because m_BindAct is not assigned yet.
        setAppsFlyerId(AppsFlyerLib.getInstance().getAppsFlyerUID(act));

        m_BindAct = act;

        loadGameConfigParams(resId);

        WarriorGameInfo.getInstance().init(m_BindAct);

        // 统计SDK初始化
        WarriorStatisticsSDK.getInstance().init();

        // 统计SDK上传用户登录信息
        WarriorStatisticsSDK.getInstance().loginEvent(m_BindAct.getApplicationContext());

        // 判断是否配置了BI上传
        if(getGameConfig("bi_enable").equals("1")){
            WarriorBI.getInstance().init(m_BindAct);

            WarriorThinkingBI.getInstance().init(m_BindAct);

            WarriorThinkingBI.getInstance().trackLoginData(m_BindAct.getApplicationContext());
        }

        // 判断是否配置warrior analytics
        if(!getGameConfig("warrior_analytics_app_key").equals("")){
            WarriorAnalytics.getInstance().init(m_BindAct);
        }

        // 判断是否配置google云推送
        if(getGameConfig("firebase_cloud_message_enable").equals("1")){
            WarriorFirebaseMessage.getInstance().init();
        }

        // 判断是否配置google analytics
        if(getGameConfig("firebase_analytics_enable").equals("1")){
            WarriorFirebaseAnalytics.getInstance().init(m_BindAct);
        }

        // 判断是否配置插屏控制
        if(!getGameConfig("warrior_interstitial_config_key").equals("")){
            WarriorInterstitialControl.getInstance().init(m_BindAct, getGameConfig("warrior_interstitial_config_key"));
        }

        if (!getGameConfig("warrior_appsflyer_key").equals("")){
            AppsFlyerLib.getInstance().start(m_BindAct);
        }

        WarriorGameServer.getInstance().init();

        Log.d(TAG, "warriorSDK version : " + WarriorGameInfo.getInstance().getVersion());

        // 设置初始化状态
        m_IsInited = true;
    }

    // 加载configParams参数
    private void loadGameConfigParams(int resId){
        // Loads only once, so a repeated call with a different resId keeps the first map.
        if(m_GameConfigParams != null){
            return;
        }
        m_GameConfigParams = new HashMap<>();

        XmlResourceParser xmlParser = null;
        try {
            Resources res = m_BindAct.getResources();

            xmlParser = res.getXml(resId);

            String key = "";
            String name = "";
            // 是否已读到过string标签
            boolean hasKey = false;

            // Walks pull-parser events. A "string" start tag takes its first attribute as the key,
            // and the following text event stores the value. Example: a "string" element with
            // attribute bi_enable and text 1 gives bi_enable → "1".
            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = xmlParser.getName();
                        if (name.equals("string")) {
                            key = xmlParser.getAttributeValue(0);
                            hasKey = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlParser.getText();
                        if (hasKey){
                            m_GameConfigParams.put(key, value);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = xmlParser.next();
            }
            if(m_DebugMode){
                Log.e(TAG, "游戏参数 -> " + m_GameConfigParams.toString());
            }
        } catch (Exception e) {
            // Pairs read before a parse error stay in the map.
            Log.e(TAG, "解析游戏参数报错" + e.getMessage());
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
    }

    // 获取游戏配置参数
    public String getGameConfig(String key){
        // Returns "" for an absent key, so callers can call equals without a null check.
        if(m_GameConfigParams.containsKey(key)){
            return m_GameConfigParams.get(key);
        }
        Log.e(TAG, "key值不存在" + key);
        return "";
    }

    public void setDebugMode(boolean isDebug){
        m_DebugMode = isDebug;
    }

    public boolean getDebugMode(){
        return m_DebugMode;
    }

    /**
     * Forwards the id to six singletons, which may not be initialized yet when init calls this.
     */
    public void setAppsFlyerId(String appsFlyerId){
        m_AppsFlyerId = appsFlyerId;

        WarriorStatisticsSDK.getInstance().setAppsFlyerId(m_AppsFlyerId);
        WarriorBI.getInstance().setAppsFlyerId(m_AppsFlyerId);
        WarriorFirebaseMessage.getInstance().setAppsFlyerId(m_AppsFlyerId);
        WarriorAnalytics.getInstance().setAppsFlyerId(m_AppsFlyerId);
        WarriorGameServer.getInstance().setAppsFlyerId(m_AppsFlyerId);
        WarriorThinkingBI.getInstance().setAppsflyerId(m_AppsFlyerId);
    }

    /**
     * Returns the ltv keys whose "time" window in hours still covers playTime in seconds. Example:
     * time 24 gives 86400, so playTime 3600 qualifies. A key then qualifies when its country
     * threshold is at most revenue or its count is at most adCount. Every ltv key needs an entry
     * in ltvNumMap.
     */
    public List<String> getLtvEvent(Long playTime, Double revenue, int adCount){
        String countryCode = WarriorUtil.GetCountryCode();

        List<String> resultList = new ArrayList<>();

        Map<String, Map<String, Object>> ltvMap = WarriorBI.getInstance().getLtvConfig();
        Map<String, Integer> ltvNumMap = WarriorBI.getInstance().getLtvNumConfig();
        for (Map.Entry<String, Map<String, Object>> entry : ltvMap.entrySet()){
            // "time" must be a Long in hours. Example: 24 becomes 86400 seconds.
            long ltvTime = (Long) entry.getValue().get("time") * 3600;
            if (playTime <= ltvTime){
                // Unboxed in the comparisons below, so a key missing from ltvNumMap throws there.
                Integer ltvNum = ltvNumMap.get(entry.getKey());

                // The exact country threshold is preferred, then "Other"; a key with neither is
                // skipped.
                if (entry.getValue().containsKey(countryCode)){
                    if ((Double)entry.getValue().get(countryCode) <= revenue
                            || ltvNum <= adCount){
                        resultList.add(entry.getKey());
                    }
                } else if (entry.getValue().containsKey("Other")){  // 如果找不到当前国家的ltv，就默认取other的
                    if ((Double)entry.getValue().get("Other") <= revenue
                            || ltvNum <= adCount){
                        resultList.add(entry.getKey());
                    }
                }
            } else {
                if (m_DebugMode){
                    Log.e(TAG, "时间不满足 -> " + entry.getKey());
                }
            }
        }
        return resultList;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every result goes to both login handlers.
        WarriorFacebookLogin.getInstance().onActivityResult( requestCode, resultCode, data);
        WarriorGoogleLogin.getInstance().onActivityResult( requestCode, resultCode, data);
    }

    /**
     * Forwarded so game-info timing and the ad SDK track foreground state.
     */
    public void onResume(){
        WarriorGameInfo.getInstance().onResume();
        WarriorTPAdSdk.getInstance().onResume();
    }

    public void onPause(){
        WarriorGameInfo.getInstance().onPause();
        WarriorTPAdSdk.getInstance().onPause();
    }

    public void onDestroy(){
        WarriorGameInfo.getInstance().onDestroy();
        // Only init reads the bound activity, so the destroyed one is not kept.
        m_BindAct = null;
    }

}
