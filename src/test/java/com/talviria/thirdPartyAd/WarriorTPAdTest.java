/*
 * Tests the rewarded and interstitial ad wrappers together with the IronSource, AppsFlyer and
 * Firebase classes, reading their effects from log lines. rewarded() and interstitial() get each
 * wrapper's instance with a listener that appends "failed …" or "hidden …" to m_Calls, so a test
 * can compare the callbacks heard in order. states() rebuilds the sequence of <event>_state values
 * for one event name from the ThinkingAnalytics send logs, and count() tallies log lines under a
 * tag that contain a text. The tests check revenue and LTV reporting after shows, load retries
 * when mediation never initialises, and interstitial failure and reload.
 */
package com.talviria.thirdPartyAd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ironsource.mediationsdk.IronSource;
import com.talviria.SdkTestBase;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WarriorTPAdTest extends SdkTestBase {

    private final List<String> m_Calls = new ArrayList<>();

    private WarriorTPRewardedAd rewarded() {
        return WarriorTPRewardedAd.getInstance(activity, new WarriorTPRewardedAd.RewardedAdListener() {
            public void onAdDisplayFailed(String reason) { m_Calls.add("failed " + reason); }
            public void onAdHidden(boolean isRewarded) { m_Calls.add("hidden " + isRewarded); }
        });
    }

    private WarriorTPInterstitialAd interstitial() {
        return WarriorTPInterstitialAd.getInstance(activity, new WarriorTPInterstitialAd.InterstitialAdListener() {
            public void onAdDisplayFailed(String reason) { m_Calls.add("failed " + reason); }
            public void onAdHidden() { m_Calls.add("hidden"); }
        });
    }

    @Test
    public void rewardedShowsPayRevenueLtvAndFirebaseTotal() throws Exception {
        initSdk();
        WarriorGameInfo info = WarriorGameInfo.getInstance();
        info.setCreateRoleTimeStamp(System.currentTimeMillis() / 1000);
        // The callback records the rewarded instance, and the assert right after shows it ran
        // before initSDK returned.
        WarriorTPAdSdk.getInstance().initSDK(activity, "app-key", () -> m_Calls.add("inited " + rewarded()));
        assertTrue(m_Calls.get(0).startsWith("inited "));
        // Cleared so m_Calls holds only the ad callbacks compared below.
        m_Calls.clear();
        WarriorTPAdSdk.getInstance().showDebugger();
        WarriorGame.getInstance().onResume();
        assertTrue(logged("IronSource", "rewarded video available true"));
        assertTrue(logged("IronSource", "onResume"));

        // Each of these shows sends states 1, 2 and 3 and pays 0.004, as the lists below expect.
        for (int i = 0; i < 3; i++) {
            assertTrue(rewarded().showAd("pos" + i, "scene"));
        }
        // The fourth show with the cut config sends state 3 alone.
        setGameConfig("warrior_thinking_ad_view_cut", "1");
        assertTrue(rewarded().showAd("pos3", "scene"));

        assertEquals(List.of("hidden true", "hidden true", "hidden true", "hidden true"), m_Calls);
        assertEquals(List.of(1, 2, 3, 1, 2, 3, 1, 2, 3, 3), states("ad_view"));
        assertEquals(4, info.getAdTotalNum());
        // Four ads at 0.004 each give 0.016.
        assertEquals(0.016, info.getAdTotalRevenue(), 1e-9);
        assertEquals(4, count("Warrior", "进入事件AdView"));
        assertEquals(4, count("AppsFlyer", "logEvent af_rv_ad_view {af_currency=USD, af_revenue=0.004}"));
        assertEquals(4, count("AppsFlyerAdRevenue", "logAdRevenue ironSource ironsource 0.004 USD"));
        assertEquals(4, count("FirebaseAnalytics", "logEvent Ad_Impression_Revenue {currency=USD, value=0.004}"));
        // ltv_1 (count 3) is reached on the third ad and sent once; 0.012 is sent as the total, then cleared.
        assertEquals(1, count("AppsFlyer", "logEvent ltv_1 "));
        assertEquals(1, count("FirebaseAnalytics", "logEvent ltv_1 "));
        assertEquals("ltv_1", info.getLtvEventRecord());
        assertEquals(1, count("FirebaseAnalytics", "logEvent Total_Ads_Revenue {currency=USD, value=0.012"));
        // 0.016 earned minus the 0.012 sent and cleared leaves 0.004, the fourth ad's revenue.
        assertEquals(0.004, info.getAdTotalFirebaseEventRevenue(), 1e-9);
    }

    @Test
    public void rewardedLoadRetriesFiveTimesWithoutMediationInit() {
        initSdk();
        // An empty app key never completes the stand-in's init, so every load fails.
        WarriorTPAdSdk.getInstance().initSDK(activity, "", () -> fail("init completed"));
        assertTrue(logged("AdQualityInitListener", "adQualitySdkInitFailed"));
        rewarded();
        // Six 5s, the first load try plus five retries, then a single 6.
        assertEquals(List.of(5, 5, 5, 5, 5, 5, 6), states("ad_view"));

        // Clearing the log leaves states() below with only what this show sets off.
        ShadowLog.clear();
        assertFalse(rewarded().showAd("pos", "scene"));
        // The show itself gives 1 and 4; the six 5s and the 6 after it match the load sequence
        // above, so a failed show starts a new load.
        assertEquals(List.of(1, 4, 5, 5, 5, 5, 5, 5, 6), states("ad_view"));
        // No listener callback fires for a show that fails this way.
        assertTrue(m_Calls.isEmpty());
    }

    @Test
    public void interstitialListenerRetriesReportsAndReloads() {
        initSdk();
        WarriorTPInterstitialAd ad = interstitial();
        // Getting the instance starts a load, which goes through the same retries as the rewarded
        // one.
        assertEquals(List.of(5, 5, 5, 5, 5, 5, 6), states("ad_interstitial_view"));
        // The stand-in has nothing to show: the game hears of it and a new load starts.
        ShadowLog.clear();
        // Calls IronSource directly, not the wrapper, so the listener is reached through
        // IronSource's own callbacks.
        IronSource.showInterstitial();
        assertEquals(List.of("failed No interstitial available"), m_Calls);
        // 7 opens the list for the display failure, then the new load repeats the six 5s and the
        // 6.
        assertEquals(List.of(7, 5, 5, 5, 5, 5, 5, 6), states("ad_interstitial_view"));

        // With an app key the init completes, so later loads are no longer the failing kind seen
        // above.
        WarriorTPAdSdk.getInstance().initSDK(activity, "app-key", () -> { });
        ShadowLog.clear();
        assertFalse(ad.showAd("p1"));
        assertTrue(ad.showAd("p1"));
        // The close reloaded, so the next show has an ad.
        assertTrue(ad.showAd("p2"));
        assertEquals(List.of("failed No interstitial available", "hidden", "hidden"), m_Calls);
        // 1 and 4 for the show that failed, then 1, 2 and 3 for each of the two shows that
        // displayed.
        assertEquals(List.of(1, 4, 1, 2, 3, 1, 2, 3), states("ad_interstitial_view"));
        assertEquals(2, count("Warrior", "进入事件AdView"));
        assertEquals(2, count("FirebaseAnalytics", "logEvent Ad_Impression_Revenue {currency=USD, value=0.004}"));
    }

    /**
     * Matches the text anywhere in a message, so a prefix such as "logEvent ltv_1 " matches
     * whatever parameters follow it.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /** The state of each event of that name sent to ThinkingData, in order. */
    private static List<Integer> states(String event) {
        List<Integer> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalytics")) {
            if (item.msg.startsWith("send ")) {
                JSONObject record = JSON.parseObject(item.msg.substring(5)).getJSONArray("data").getJSONObject(0);
                if (event.equals(record.getString("#event_name"))) {
                    // fastjson's getInteger gives null when the record lacks <event>_state, so the
                    // list may hold null.
                    states.add(record.getJSONObject("properties").getInteger(event + "_state"));
                }
            }
        }
        return states;
    }
}
