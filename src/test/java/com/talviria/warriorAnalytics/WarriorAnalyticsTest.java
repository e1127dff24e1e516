/*
 * Tests analytics sent through ThinkingData, Firebase and the BI classes, checking what reaches
 * OtherServices and the logs. sent() takes every ThinkingData record the server holds and keeps
 * those with this device's stored device_id, a given #type and an optional event name. It orders
 * them by #time and returns their properties. startWithDevice() fixes ANDROID_ID and the app
 * version before initSdk, so launch properties can be asserted exactly. The tests cover event key
 * prefixing with super properties, user property operations and first-launch conversion data, and
 * events sent before init.
 */
package com.talviria.warriorAnalytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.talviria.SdkTestBase;
import com.talviria.bi.WarriorBI;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.OtherServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: analytics through ThinkingData, Firebase analytics and the BI classes. */
@RunWith(RobolectricTestRunner.class)
public class WarriorAnalyticsTest extends SdkTestBase {

    /**
     * Read by the super properties delegate at each event, so changing it between events shows the
     * value is taken per event.
     */
    private int m_Level = 7;

    /**
     * Pairs alternating keys and values; an odd count throws on the index past the end, and null
     * values are kept.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Builds an org.json object, the type the ThinkingData calls here take, unlike the fastjson
     * objects that server records come back as.
     */
    private static org.json.JSONObject json(Object... keysAndValues) {
        return new org.json.JSONObject(map(keysAndValues));
    }

    /** The properties of this device's ThinkingData records of a type (and event name), in the order sent. */
    private List<JSONObject> sent(String type, String eventName) {
        // The id the ThinkingData SDK saved in its prefs when first created, used to pick out this
        // device's records.
        String deviceId = activity.getSharedPreferences("thinking_analytics", Context.MODE_PRIVATE).getString("device_id", "");
        // The yyyy-MM-dd HH:mm:ss.SSS strings sort in time order, and sorted is stable on this
        // ordered stream, so records with equal times keep the server's order.
        return OtherServices.thinkingDataRecords().stream()
                .filter(r -> deviceId.equals(r.getString("#device_id")) && type.equals(r.getString("#type"))
                        && (eventName == null || eventName.equals(r.getString("#event_name"))))
                .sorted((a, b) -> a.getString("#time").compareTo(b.getString("#time")))
                .map(r -> r.getJSONObject("properties")).collect(Collectors.toList());
    }

    private void startWithDevice() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // The versionName read at launch, giving the "1.2.3" asserted as app_version.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.2.3";
        initSdk();
    }

    @Test
    public void eventsReachThinkingDataWithPrefixedKeysAndSuperProperties() {
        startWithDevice();
        // The delegate is asked again at each event, so the second event carries level 8.
        WarriorThinkingAnalytics.getInstance().setDynamicSuperPropertiesDelegate(() -> json("level", m_Level));
        WarriorAnalytics.getInstance().event("level_up", map("stage", 3));
        m_Level = 8;
        WarriorAnalytics.getInstance().event("level_up", map("stage", 4));

        await(() -> sent("track", "level_up").size() == 2);
        List<JSONObject> events = sent("track", "level_up");
        // stage goes up as level_up_stage, prefixed with the event name, with the SDK version and
        // level added.
        assertEquals(map("level_up_stage", 3, "warrior_sdk_version", "3.1.1", "level", 7), events.get(0));
        assertEquals(8, events.get(1).getIntValue("level"));
        // The launch's own user properties.
        JSONObject launch = sent("user_setOnce", null).get(0);
        assertEquals("1.2.3", launch.getString("app_version"));
        assertEquals("android-1", launch.getString("device_id"));
    }

    @Test
    public void userPropertiesAndFirstLaunchConversion() {
        startWithDevice();
        WarriorThinkingAnalytics ta = WarriorThinkingAnalytics.getInstance();
        ta.setUserProperties(WarriorThinkingAnalytics.USER_ADD, json("total_pay", 5));
        ta.setUserProperties(WarriorThinkingAnalytics.USER_SET, json("vip", 2));
        // An unknown operation name is logged and sends nothing, as the vip 3 check below
        // confirms.
        ta.setUserProperties("remove", json("vip", 3));
        assertTrue(logged("WarriorTA", "无法解析属性处理方式->remove"));
        // A later-launch conversion adds no user_setOnce: the wait below expects two, the launch's
        // own and the first-launch one.
        ta.setNewUserConversionData(map("is_first_launch", false, "media_source", "later"));
        // is_first_launch is a Boolean true here, where the statistics test passes the string
        // "true".
        ta.setNewUserConversionData(map("is_first_launch", true, "media_source", "facebook", "adgroup", "group1",
                "af_adset", "set1", "campaign", null, "install_time", "2024-01-02 03:04:05.000", "af_status", "Non-organic"));

        // Waits for both counts together, as records arrive from a background sender in no fixed
        // time.
        await(() -> sent("user_add", null).size() == 1 && sent("user_setOnce", null).size() == 2);
        assertEquals(map("total_pay", 5), sent("user_add", null).get(0));
        assertTrue(sent("user_set", null).stream().anyMatch(p -> p.equals(map("vip", 2))));
        assertFalse(sent("user_set", null).stream().anyMatch(p -> p.equals(map("vip", 3))));
        // Missing ids and the null campaign come back as empty strings, and install_time is kept
        // as given under af_install_time.
        assertEquals(map("af_ad", "group1", "af_ad_id", "", "af_adset", "set1", "af_adset_id", "", "media_source", "facebook",
                "campaign", "", "campaign_id", "", "af_install_time", "2024-01-02 03:04:05.000"), sent("user_setOnce", null).get(1));
    }

    @Test
    public void biAndFirebaseEventsWaitForInit() {
        // These three calls come before initSdk, and each is dropped with a log line.
        WarriorBI.getInstance().event("AdView", map("revenue", 0.01));
        WarriorFirebaseAnalytics.getInstance().event("Before_Init", new Bundle());
        WarriorThinkingAnalytics.getInstance().track("before_init", map());
        assertTrue(logged("WarriorBI", "not init yet, event dropped : AdView"));
        assertTrue(logged("Warrior fa", "SDK未初始化"));
        assertTrue(logged("WarriorTA", "Not initialized"));

        // The early BI event never reached the uploader.
        assertFalse(logged("Warrior", "进入事件AdView"));

        startWithDevice();
        // After init a BI event goes to the SDK's own uploader (job 19).
        WarriorBI.getInstance().event("AdView", map("revenue", 0.02));
        assertTrue(logged("Warrior", "进入事件AdView"));
        Bundle params = new Bundle();
        params.putDouble("value", 0.02);
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", params);
        assertTrue(logged("FirebaseAnalytics", "logEvent Ad_Impression_Revenue {value=0.02}"));
        // The event sent before init was not held and sent later.
        assertFalse(logged("FirebaseAnalytics", "Before_Init"));

        // WarriorThinkingBI's login event carries the AppsFlyer id, the app version and the device id.
        await(() -> sent("track", "login").size() == 1);
        assertEquals(map("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(activity), "app_version", "1.2.3",
                "device_id", "android-1"), sent("track", "login").get(0));
        // The launch's app events are sent once, though two ThinkingData instances are set up.
        await(() -> sent("user_setOnce", null).size() == 1);
        assertEquals(1, sent("track", "ta_app_install").size());
        assertEquals(1, sent("track", "ta_app_start").size());
    }
}
