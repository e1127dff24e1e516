package com.talviria.configControl;

import com.talviria.SdkTestBase;
import com.talviria.core.WarriorGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: interstitial pacing, first by the bundled rules, then by the server's. */
@RunWith(RobolectricTestRunner.class)
public class WarriorInterstitialControlTest extends SdkTestBase {

    private static final String TAG = "WarriorInterstitialCtrl";

    private static Map<String, Object> figures(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static boolean canShow(String key, Object... keysAndValues) {
        return WarriorInterstitialControl.getInstance().isCanShowInterstitial(key, figures(keysAndValues));
    }

    /** Moves every recorded show time the given seconds into the past, as if that time had gone by. */
    @SuppressWarnings("unchecked")
    private static void secondsPass(long seconds) throws Exception {
        Field field = WarriorInterstitialControl.class.getDeclaredField("m_InterstitialShowTime");
        field.setAccessible(true);
        ((Map<String, Long>) field.get(WarriorInterstitialControl.getInstance())).replaceAll((k, v) -> v - seconds);
    }

    @Test
    public void serverRulesReplaceTheBundledOnes() throws Exception {
        initSdk();
        await(() -> logged(TAG, "level_end"));

        assertFalse(canShow("main_menu"));
        assertFalse(canShow("level_end", "daily_interstitial", 15));
        assertFalse(canShow("level_end", "daily_purchase", 9.99));
        assertFalse(canShow("level_end", "lifetime_purchase", "49.99"));
        assertFalse(canShow("level_end", "daily_video", 10));
        // 1007 is switched off, so any lifetime video count passes.
        assertTrue(canShow("level_end", "daily_interstitial", 14, "daily_purchase", 9.98,
                "lifetime_purchase", 49.98, "daily_video", 9, "lifetime_video", 1000));

        // The common cooldown (45 s) holds every placement, up to and including its last second.
        assertFalse(canShow("shop"));
        secondsPass(45);
        assertFalse(canShow("shop"));
        secondsPass(1);
        // level_end's own cooldown (120 s) still holds it; other placements may show again.
        assertFalse(canShow("level_end"));
        assertTrue(canShow("shop"));
        secondsPass(120 - 46);
        assertFalse(canShow("level_end"));
        secondsPass(1);
        assertTrue(canShow("level_end"));
    }

    @Test
    public void bundledRulesStayWithoutAServerConfig() throws Exception {
        assertFalse(canShow("shop"));
        assertTrue(logged(TAG, "未初始化"));

        WarriorInterstitialControl.getInstance().init(activity, "no_such_key");
        // The bundled rules hold at once; the server knows no config for this key.
        assertFalse(canShow("shop", "daily_interstitial", 20));
        await(() -> logged(TAG, "访问url报错"));
        assertTrue(canShow("shop", "daily_interstitial", 19, "daily_purchase", 1000));
        secondsPass(30);
        assertFalse(canShow("menu"));
        secondsPass(1);
        assertTrue(canShow("menu"));
    }

    @Test
    public void anEmptyServerConfigKeepsTheRulesInUse() {
        WarriorGame.getInstance().setDebugMode(true);
        WarriorInterstitialControl.getInstance().init(activity, "warrior_empty");
        // The server answers this key with an empty body: the bundled rules stay in use.
        await(() -> ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.msg.startsWith("interstitial Config")).count() == 2
                || logged(TAG, "无法解析"));
        assertFalse(canShow("shop", "daily_interstitial", 20));
    }
}
