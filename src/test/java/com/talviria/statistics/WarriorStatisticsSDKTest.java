/*
 * Tests the statistics uploader, which queues events and posts them in batches when its handler
 * gets message 1. tick() reaches the private m_Handler by reflection to fire that message on
 * demand instead of waiting for the timer. batchesOf() filters the batches OtherServices recorded
 * down to those sent under one user id. Each test first sets m_Run as the user id, so batches from
 * other tests are not counted. The tests cover batch size and order under a shifted server clock,
 * login and install events, and a refused batch that is queued again ahead of the rest.
 */
package com.talviria.statistics;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.talviria.SdkTestBase;
import com.talviria.example.ExampleStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.OtherServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19: event statistics, queued and uploaded in batches on a timer. */
@RunWith(RobolectricTestRunner.class)
public class WarriorStatisticsSDKTest extends SdkTestBase {

    /**
     * System.nanoTime makes the prefix differ per test instance; it doubles as the user id that
     * tags this test's batches on the shared server.
     */
    private final String m_Run = "run" + System.nanoTime() + "_";

    /** Sends the upload timer's message, as each tick of the timer does. */
    private static void tick() {
        try {
            Field field = WarriorStatisticsSDK.class.getDeclaredField("m_Handler");
            field.setAccessible(true);
            ((Handler) field.get(WarriorStatisticsSDK.getInstance())).sendEmptyMessage(1);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing m_Handler field fails the test here instead of leaving the
            // upload untriggered.
            throw new IllegalStateException(e);
        }
    }

    /** The events of this test's batches that the statistics server took, batch by batch. */
    private List<JSONArray> batchesOf(String userId) {
        List<JSONArray> batches = new ArrayList<>();
        for (JSONObject batch : OtherServices.statisticsBatches()) {
            if (userId.equals(batch.getString("userId"))) {
                batches.add(batch.getJSONArray("data"));
            }
        }
        return batches;
    }

    @Test
    public void queuedEventsGoUpInBatchesOfThirtyOldestFirst() {
        // Moves the server clock an hour ahead; the finally resets it to 0 so later tests get the
        // real time even when an await fails.
        OtherServices.setTimeOffset(3600);
        try {
            initSdk();
            WarriorStatisticsSDK stats = WarriorStatisticsSDK.getInstance();
            stats.setUserId(m_Run);
            for (int i = 0; i < 35; i++) {
                Map<String, Object> args = new HashMap<>();
                args.put("i", i);
                stats.event("e" + i, args);
            }
            // Waits until the SDK's time matches the shifted clock within 2 seconds, e.g. local
            // time 1000 s needs getTime() between 4598 and 4602.
            await(() -> Math.abs(stats.getTime() - System.currentTimeMillis() / 1000 - 3600) <= 2);
            // Ticks until two batches exist: 35 events at 30 per batch give 30, then 5.
            await(() -> {
                tick();
                return batchesOf(m_Run).size() == 2;
            });
        } finally {
            OtherServices.setTimeOffset(0);
        }
        JSONObject first = OtherServices.statisticsBatches().stream().filter(b -> m_Run.equals(b.getString("userId"))).findFirst().get();
        assertEquals("warrior-statistics-key", first.getString("appId"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), first.getString("appsflyerId"));
        List<JSONArray> batches = batchesOf(m_Run);
        assertEquals(30, batches.get(0).size());
        assertEquals(5, batches.get(1).size());
        for (int i = 0; i < 35; i++) {
            // Event i sits in batch i / 30 at index i % 30, e.g. e31 is batch 1, index 1, which
            // checks oldest-first order across the split.
            JSONObject event = batches.get(i / 30).getJSONObject(i % 30);
            assertEquals("e" + i, event.getString("eventName"));
            assertEquals("{\"i\":" + i + "}", event.getString("eventClass"));
        }
    }

    @Test
    public void loginAndFirstLaunchInstallEvents() {
        // Set up before initSdk so the service is in place when the SDK starts.
        ExampleStart.installAdvertisingIdService(activity.getApplication());
        initSdk();
        WarriorStatisticsSDK stats = WarriorStatisticsSDK.getInstance();
        stats.setUserId(m_Run);
        Map<String, Object> later = new HashMap<>();
        later.put("is_first_launch", false);
        later.put("media_source", "later");
        stats.installEvent(activity, later);
        Map<String, Object> conversion = new HashMap<>();
        // is_first_launch is the string "true" here, where the call above passes the Boolean
        // false; the Install event below shows the string form is accepted.
        conversion.put("is_first_launch", "true");
        conversion.put("media_source", "facebook");
        conversion.put("adgroup", "group1");
        conversion.put("af_adset", "set1");
        // A null campaign is expected back as an empty string.
        conversion.put("campaign", null);
        conversion.put("orig_cost", "0.5");
        // This time is 60 seconds past the epoch, the "60" asserted for installtime and
        // install_time_selected_timezone.
        conversion.put("install_time", "1970-01-01 00:01:00.000");
        conversion.put("af_status", "Non-organic");
        stats.installEvent(activity, conversion);

        Map<String, JSONObject> events = new HashMap<>();
        await(() -> {
            tick();
            // Rebuilt from every batch so far on each round; keying by event name means a repeated
            // name would overwrite, which the sum check below catches.
            events.clear();
            for (JSONArray batch : batchesOf(m_Run)) {
                for (int i = 0; i < batch.size(); i++) {
                    events.put(batch.getJSONObject(i).getString("eventName"), JSON.parseObject(batch.getJSONObject(i).getString("eventClass")));
                }
            }
            return events.size() == 2;
        });
        // The install event of a later launch is not queued.
        assertEquals(2, batchesOf(m_Run).stream().mapToInt(JSONArray::size).sum());
        JSONObject login = events.get("Login");
        // The login event and the ThinkingData launch carry the one id of the device's service.
        String gaid = launchAdvertisingId();
        assertFalse(gaid.isEmpty());
        assertEquals(gaid, login.getString("android_advertising_id"));
        assertEquals("10001", login.getString("app_id"));
        assertTrue(Math.abs(login.getLongValue("event_time_selected_timezone") - System.currentTimeMillis() / 1000) <= 60);

        JSONObject install = events.get("Install");
        assertEquals("facebook", install.getString("media_source"));
        assertEquals("group1", install.getString("af_ad"));
        assertEquals("set1", install.getString("af_ad_set"));
        assertEquals("", install.getString("campaign"));
        assertEquals("0.5", install.getString("af_cost_value"));
        assertEquals("60", install.getString("installtime"));
        assertEquals("60", install.getString("install_time_selected_timezone"));
        assertEquals("Non-organic", install.getString("af_status"));
        assertEquals("10001", install.getString("app_id"));
    }

    @Test
    public void aRefusedBatchGoesBackToTheHeadOfTheQueue() {
        initSdk();
        WarriorStatisticsSDK stats = WarriorStatisticsSDK.getInstance();
        stats.setUserId(m_Run);
        // The server refuses a batch holding an event without a name.
        stats.event((String) null);
        // With the nameless one first, this makes 60 events, two full batches of 30.
        for (int i = 1; i < 60; i++) {
            stats.event("e" + i);
        }
        // Were the refused batch dropped or queued behind the rest, the second upload would be
        // e30..e59 and go through.
        await(() -> {
            tick();
            return ShadowLog.getLogsForTag("Warrior").stream().filter(l -> l.msg.startsWith("发送事件失败,重新放入队列")).count() >= 2;
        });
        // No batch of this run reached the server, so the refused head batch kept the one behind
        // it from going up.
        assertEquals(0, batchesOf(m_Run).size());
    }
}
