/*
 * Wraps the ThinkingData SDK for the game: init builds one SDK instance from the game config,
 * identifies the user by the SDK's device id, turns on automatic install, start, end and crash
 * tracking, and records launch user properties. Later calls go through that stored instance, so
 * track, setUserProperties and setDynamicSuperPropertiesDelegate only log when init has not
 * produced one. setNewUserConversionData turns install attribution data into af_-style user
 * properties, merging alias keys through putInstallInfo, and sends them with setOnce.
 */
package com.talviria.warriorAnalytics;

import android.app.Activity;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.talviria.common.AdvertisingIdClient;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorThinkingAnalytics {
    private final static String TAG = "WarriorTA";
    private Activity m_BindActivity;
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static WarriorThinkingAnalytics m_Inst = null;
    private ThinkingAnalyticsSDK m_AnalyticsInst = null;

    public static WarriorThinkingAnalytics getInstance()
    {
        if (m_Inst == null){
            m_Inst = new WarriorThinkingAnalytics();
        }
        return m_Inst;
    }

    public void init(Activity bindActivity)
    {
        m_BindActivity = bindActivity;
        // The app id comes from the game config key ta_analytics_app_id, while the receiver URL is
        // fixed.
        String appId = WarriorGame.getInstance().getGameConfig("ta_analytics_app_id");
        String serverUrl = "https://ta.events-receiver.example:8991";

        TDConfig config = TDConfig.getInstance(m_BindActivity, appId, serverUrl);
        // A null result leaves m_AnalyticsInst null, and every public method checks that before
        // use.
        m_AnalyticsInst = ThinkingAnalyticsSDK.sharedInstance(config);
        if (m_AnalyticsInst != null)
        {
            // The SDK's own device id is used as the distinct id for all events sent through this
            // instance.
            m_AnalyticsInst.identify(m_AnalyticsInst.getDeviceId());
            List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackEventTypeList = new ArrayList<>();
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);  //渠道追踪自动追踪
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);      //开启
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);        //结束
            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);        //崩溃
            m_AnalyticsInst.enableAutoTrack(autoTrackEventTypeList);
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "数数访客id:" + m_AnalyticsInst.getDeviceId());
            }
            // Runs only when the SDK instance exists, since setUserProperties would otherwise just
            // log.
            setUserPropertiesByLaunch();
        }
        else
        {
            Log.e(TAG, "init faield");
        }
    }

    /**
     * Sends first-launch properties with setOnce, so later launches leave those stored values in
     * place. It then updates the last launch time, the SHA1 value and the advertising id with set
     * on a new thread. Both parts use one timestamp formatted for GMT+8, captured once as
     * _chinaDate.
     */
    private void setUserPropertiesByLaunch()
    {
        try
        {
            JSONObject eventContents = new JSONObject();
            eventContents.put("app_version", WarriorUtil.GetAppVersionName(m_BindActivity));
            eventContents.put("device_id", WarriorUtil.GetAndroidID(m_BindActivity));
            final String _chinaDate = WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00");
            eventContents.put("role_create_time", _chinaDate);
            eventContents.put("first_game_start_time", _chinaDate);
            setUserProperties(USER_SETONCE, eventContents);

            // The advertising id lookup runs on its own thread so init's caller does not wait on
            // it; if anything there throws, the failure is only logged and no set properties are
            // sent.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        String gaidOrIdfa = AdvertisingIdClient.getAdvertisingIdInfo(m_BindActivity).getId();
                        JSONObject updateEventContents = new JSONObject();
                        updateEventContents.put("last_game_start_time", _chinaDate);
                        updateEventContents.put("sha1_value", WarriorUtil.GetSHA1(m_BindActivity));
                        updateEventContents.put("gaid_or_idfa", gaidOrIdfa);
                        setUserProperties(USER_SET, updateEventContents);

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        Log.d(TAG,"数数登录事件报错 : " + e.getMessage());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.d(TAG,"数数登录事件报错 : " + e.getMessage());
                    }
                }
            }).start();
        }
        catch (JSONException e)
        {
            // A JSON error while building the setOnce object is ignored, and the set call and the
            // background thread are then skipped as well.
            ;
        }
    }

    /**
     * Merges one attribution field into dstMap. Alias pairs such as adgroup and af_ad write to one
     * af_ key and only fill it while its value is empty or the text null, so the first non-empty
     * alias seen wins: adset=A then af_adset=B leaves af_adset as A. Those four target keys must
     * already be in dstMap, or toString throws. af_c_id, media_source, campaign, campaign_id and
     * af_siteid overwrite as given, install_time is renamed af_install_time, and every other key
     * is dropped.
     */
    private void putInstallInfo(Map<String, Object> dstMap, String fieldKey, String fieldValue)
    {
        if (fieldKey.equals("adgroup") || fieldKey.equals("af_ad"))
        {
            String lastFieldValue = dstMap.get("af_ad").toString();
            if (lastFieldValue.equals("") || lastFieldValue.equals("null"))
            {
                dstMap.put("af_ad", fieldValue);
            }
        }
        else if (fieldKey.equals("adgroup_id") || fieldKey.equals("af_ad_id"))
        {
            String lastFieldValue = dstMap.get("af_ad_id").toString();
            if (lastFieldValue.equals("") || lastFieldValue.equals("null"))
            {
                dstMap.put("af_ad_id", fieldValue);
            }
        }
        else if (fieldKey.equals("adset") || fieldKey.equals("af_adset"))
        {
            String lastFieldValue = dstMap.get("af_adset").toString();
            if (lastFieldValue.equals("") || lastFieldValue.equals("null"))
            {
                dstMap.put("af_adset", fieldValue);
            }
        }
        else if (fieldKey.equals("adset_id") || fieldKey.equals("af_adset_id"))
        {
            String lastFieldValue = dstMap.get("af_adset_id").toString();
            if (lastFieldValue.equals("") || lastFieldValue.equals("null"))
            {
                dstMap.put("af_adset_id", fieldValue);
            }
        }
        else if (fieldKey.equals("af_c_id"))
        {
            dstMap.put(fieldKey, fieldValue);
        }
        else if (fieldKey.equals("media_source"))
        {
            dstMap.put(fieldKey, fieldValue);
        }
        else if (fieldKey.equals("campaign"))
        {
            dstMap.put(fieldKey, fieldValue);
        }
        else if (fieldKey.equals("campaign_id"))
        {
            dstMap.put(fieldKey, fieldValue);
        }
        else if (fieldKey.equals("af_siteid"))
        {
            dstMap.put(fieldKey, fieldValue);
        }
        else if (fieldKey.equals("install_time"))
        {
            dstMap.put("af_install_time", fieldValue);
        }
    }

    /**
     * Acts only when is_first_launch reads as the text true; otherwise, including when the key is
     * missing, nothing is sent. The defaults make absent attribution report media_source organic
     * with empty strings elsewhere, and null values, or values whose text is null, pass on as
     * empty strings. For example, {is_first_launch: true, media_source: x, adgroup: y} gives
     * media_source x, af_ad y and empty campaign fields.
     */
    public void setNewUserConversionData(Map<String, Object> conversionData)
    {
        boolean isFirst = false;
        if (conversionData.containsKey("is_first_launch"))
        {
            isFirst = conversionData.get("is_first_launch").toString().equals("true");
        }

        if (!isFirst)
        {
            return;
        }

        Map<String, Object> conversionInfo = new HashMap<String, Object>();
        conversionInfo.put("af_ad", "");
        conversionInfo.put("af_ad_id", "");
        conversionInfo.put("af_adset", "");
        conversionInfo.put("af_adset_id", "");
        conversionInfo.put("media_source", "organic");
        conversionInfo.put("campaign", "");
        conversionInfo.put("campaign_id", "");
        conversionInfo.put("af_install_time", "");

        if (isFirst)
        {
            for(String key : conversionData.keySet())
            {
                Object valueObj = conversionData.get(key);
                if (valueObj == null || valueObj.toString().equals("null"))
                {
                    putInstallInfo(conversionInfo, key, "");
                }
                else
                {
                    putInstallInfo(conversionInfo, key, conversionData.get(key).toString());
                }
            }
        }

        JSONObject conversionInfoEx = new JSONObject();
        try {
            for(String key : conversionInfo.keySet())
            {
                conversionInfoEx.put(key, conversionInfo.get(key));
            }
            setUserProperties(USER_SETONCE, conversionInfoEx);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "上传安装数据错误：" + e.getMessage());
        }
    }

    /**
     * The SDK calls the listener's getGameInfo whenever it asks for dynamic super properties, so
     * events can carry current game state. Call this after a successful init, or it is only
     * logged.
     */
    public void setDynamicSuperPropertiesDelegate(final WarriorThinkingSetSuperPropertiesListener listener)
    {
        if(m_AnalyticsInst != null)
        {
            m_AnalyticsInst.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    return listener.getGameInfo();
                }
            });
        }
        else
        {
            Log.e(TAG, "setDynamicProperties failed, because it has not been initialized");
        }
    }

    /**
     * 发送事件
     * @param eventID     数数事件id
     * @param eventContent   事件上传的内容
     */
    public void track(String eventID,Map<String, Object> eventContent)
    {
        // Each content key gets the event id as a prefix: track(level_up, {level: 5}) sends
        // level_up_level 5 plus the unprefixed warrior_sdk_version. A null map throws
        // NullPointerException, which only reaches WarriorAnalytics.event's catch, because this
        // method catches just JSONException.
        if(m_AnalyticsInst != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                Set<Map.Entry<String, Object>> entrySet = eventContent.entrySet();

                for(Map.Entry<String, Object> entry : entrySet)
                {
                    jsonObject.put(eventID + "_" + entry.getKey(), entry.getValue());
                }
                jsonObject.put("warrior_sdk_version", WarriorGameInfo.getInstance().getVersion());
                m_AnalyticsInst.track(eventID, jsonObject);
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
        else
        {
            Log.e(TAG, "Not initialized");
        }
    }

    public static final String USER_ADD = "add";
    public static final String USER_SET = "set";
    public static final String USER_SETONCE = "setOnce";
    /**
     * Maps the USER_ADD, USER_SET and USER_SETONCE strings to the SDK's user_add, user_set and
     * user_setOnce; any other type is logged and its properties are dropped.
     */
    public void setUserProperties(String type, JSONObject jsonObject)
    {
        if(m_AnalyticsInst != null)
        {
            switch (type)
            {
                case USER_ADD:
                    m_AnalyticsInst.user_add(jsonObject);
                    break;
                case USER_SET:
                    m_AnalyticsInst.user_set(jsonObject);
                    break;
                case USER_SETONCE:
                    m_AnalyticsInst.user_setOnce(jsonObject);
                    break;
                default:
                    Log.e(TAG, "无法解析属性处理方式->" + type);
                    break;
            }
        }
        else
        {
            Log.e(TAG, "Not initialized");
        }
    }
}
