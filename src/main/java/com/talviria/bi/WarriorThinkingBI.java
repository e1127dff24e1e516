/*
 * Sends a "login" event with the AppsFlyer id, the app version and the Android id through its own
 * ThinkingData instance. init builds that instance once, from the configured project id and a
 * fixed receiver URL. trackLoginData only logs and returns while there is no instance. The
 * AppsFlyer id sent is whatever setAppsflyerId stored last, and empty before that.
 */
package com.talviria.bi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BI events through a ThinkingData instance of its own (project id from game config key
 * "ta_analytics_app_id", as WarriorThinkingAnalytics). Identify and the app events' auto-track are
 * left to WarriorThinkingAnalytics, so each launch sends them once.
 */
public class WarriorThinkingBI {

    private static final String TAG = "WarriorThinkingBI";

    private static WarriorThinkingBI m_Inst = null;

    private ThinkingAnalyticsSDK m_AnalyticsInst = null;
    private String m_AppsflyerId = "";

    public static WarriorThinkingBI getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorThinkingBI();
        }
        return m_Inst;
    }

    public void init(Activity activity) {
        // A non-null instance marks init as done, so a second call only logs; a failed
        // sharedInstance leaves it null, and init can then be tried again.
        if (m_AnalyticsInst != null) {
            Log.e(TAG, "重复初始化");
            return;
        }
        String appId = WarriorGame.getInstance().getGameConfig("ta_analytics_app_id");
        String serverUrl = "https://ta.events-receiver.example:8991";

        TDConfig config = TDConfig.getInstance(activity, appId, serverUrl);
        m_AnalyticsInst = ThinkingAnalyticsSDK.sharedInstance(config);
        if (m_AnalyticsInst == null) {
            Log.e(TAG, "init failed");
            return;
        }
    }

    public void setAppsflyerId(String appsflyerId) {
        m_AppsflyerId = appsflyerId;
    }

    // 登录事件：AppsFlyer id、应用版本、设备id
    public void trackLoginData(Context context) {
        if (m_AnalyticsInst == null) {
            Log.e(TAG, "Not initialized");
            return;
        }
        try {
            // Properties are built fresh on each call, so each event carries the id stored at the
            // time of the call.
            JSONObject properties = new JSONObject();
            properties.put("appsflyer_id", m_AppsflyerId);
            properties.put("app_version", WarriorUtil.GetAppVersionName(context));
            // device_id is the Android id, not the advertising id.
            properties.put("device_id", WarriorUtil.GetAndroidID(context));
            m_AnalyticsInst.track("login", properties);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
