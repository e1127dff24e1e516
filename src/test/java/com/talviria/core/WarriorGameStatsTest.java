/*
 * Tests that the SDK's player stats are saved to the local database and that LTV event selection
 * follows the configured rules. Stat writes go through the SQLite thread, so drainSQLiteThread
 * must run before stored() reads the rows back. The lifetime test wraps each lifecycle call in
 * timestamps, so the saved duration is checked against a lower and an upper bound instead of an
 * exact value. The restore test writes stats through the singleton, then loads them into a new
 * WarriorGameInfo. The LTV test calls getLtvEvent with different durations, revenues, ad counts
 * and countries.
 */
package com.talviria.core;

import com.talviria.SdkTestBase;
import com.talviria.common.WarriorGameInfo;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.Handler;
import com.talviria.thread.SQLiteThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2 and 3: player stats kept across sessions, and the LTV events picked from them. */
@RunWith(RobolectricTestRunner.class)
public class WarriorGameStatsTest extends SdkTestBase {

    /** Waits until the database thread has run everything queued so far. */
    private static void drainSQLiteThread() throws InterruptedException {
        // This relies on the thread running handlers in the order they were queued: only then does
        // the latch opening mean every earlier write has finished.
        CountDownLatch done = new CountDownLatch(1);
        SQLiteThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                done.countDown();
            }
        });
        // There is no timeout here, so if the thread never runs the handler the test hangs instead
        // of failing.
        done.await();
    }

    /**
     * The database must already be open, which initSdk does; for an unknown database queryData
     * returns null and the loop would fail.
     */
    private static Map<String, String> stored() {
        Map<String, String> stored = new HashMap<>();
        for (Map<String, String> row : WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", "warrior_game_info",
                new String[]{"id", "value"}, null, null, null, null, null, null)) {
            // Each row becomes one id-to-value entry; if two rows had the same id, the one read
            // last would win.
            stored.put(row.get("id"), row.get("value"));
        }
        return stored;
    }

    @Test
    public void lifetimeLeavesOutThePauseAndIsSaved() throws Exception {
        // The counted session starts somewhere between start and started, so the upper bound uses
        // start and the lower bound uses started.
        long start = System.currentTimeMillis();
        initSdk();
        long started = System.currentTimeMillis();
        Thread.sleep(300);
        long pausing = System.currentTimeMillis();
        WarriorGame.getInstance().onPause();
        long paused = System.currentTimeMillis();
        Thread.sleep(1500);
        long resuming = System.currentTimeMillis();
        WarriorGame.getInstance().onResume();
        long resumed = System.currentTimeMillis();
        Thread.sleep(300);
        long destroying = System.currentTimeMillis();
        WarriorGame.getInstance().onDestroy();
        long destroyed = System.currentTimeMillis();
        // Any save that onDestroy queued on the database thread has to finish before the row is
        // read.
        drainSQLiteThread();

        // The value is stored in milliseconds, as the restore test shows with 125000 read back as
        // 125 seconds.
        long lifetime = Long.parseLong(stored().get("lifetime_duration"));
        // Lower bound: the time from the end of init to the start of onPause, plus the time from
        // the end of onResume to the start of onDestroy, so at least the two 300 ms sleeps.
        assertTrue("lifetime " + lifetime, lifetime >= (pausing - started) + (destroying - resumed));
        // Upper bound: the time from before init to the end of onPause, plus the time from before
        // onResume to the end of onDestroy, so the 1500 ms pause must not be counted.
        assertTrue("lifetime " + lifetime, lifetime <= (paused - start) + (destroyed - resuming));
    }

    @Test
    public void aFreshInstanceRestoresTheStats() throws Exception {
        initSdk();
        WarriorGameInfo info = WarriorGameInfo.getInstance();
        info.insertLtvEvent("ltv_1");
        info.insertLtvEvent("ltv_2");
        info.addAdTotalRevenue(0.3);
        info.addAdTotalNum(2);
        info.addAdTotalNum(1);
        info.setFirstPurchaseRecord("first_purchase");
        drainSQLiteThread();
        Map<String, String> lifetime = new HashMap<>();
        lifetime.put("id", "lifetime_duration");
        lifetime.put("value", "125000");
        // This write bypasses WarriorGameInfo and sets the stored lifetime directly to 125000 ms.
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", "warrior_game_info", lifetime);
        // Revenue is stored as text with six decimals, so 0.3 becomes "0.300000".
        assertEquals("0.300000", stored().get("ad_total_revenue"));

        // A new instance shares nothing with the singleton: until init loads the database, the
        // first-purchase record reads "0".
        WarriorGameInfo fresh = new WarriorGameInfo();
        assertEquals("0", fresh.getFirstPurchaseRecord());
        fresh.init(activity);
        // The two LTV events come back as one comma-joined record, in the order they were
        // inserted.
        assertEquals("ltv_1,ltv_2", fresh.getLtvEventRecord());
        assertEquals(0.3, fresh.getAdTotalRevenue(), 0);
        // addAdTotalNum adds to the total: 2 + 1 = 3.
        assertEquals(3, fresh.getAdTotalNum());
        // The text "first_purchase" comes back as "1", so the record holds a flag and not the text
        // it was given.
        assertEquals("1", fresh.getFirstPurchaseRecord());
        assertEquals(125, fresh.getLifetimeDurationWithSec());
        // 125000 ms is 125 s, and 125 / 60 rounds down to 2 minutes.
        assertEquals(2, fresh.getLifetimeDurationWithMinute());
    }

    @Test
    public void ltvEventsFollowTheConfiguredWindowsThresholdsAndCounts() {
        // The country whose thresholds apply comes from the default locale, so the locale is saved
        // here and restored in finally to keep other tests unaffected.
        Locale locale = Locale.getDefault();
        try {
            // Before init WarriorBI holds no LTV config.
            assertEquals(Collections.emptyList(), WarriorGame.getInstance().getLtvEvent(3600L, 100.0, 100));
            initSdk();
            WarriorGame game = WarriorGame.getInstance();
            Locale.setDefault(Locale.US);
            // With the US locale at one hour, revenue 0.5 alone reaches ltv_1.
            assertEquals(Collections.singletonList("ltv_1"), game.getLtvEvent(3600L, 0.5, 0));
            // Revenue 0.49 with two ads reaches nothing, so 0.5 is the lowest passing US revenue
            // in this case.
            assertEquals(Collections.emptyList(), game.getLtvEvent(3600L, 0.49, 2));
            // At exactly 24 hours, zero revenue and 10 ads still give both events, so the count
            // alone can qualify and the window's end is included.
            assertEquals(Arrays.asList("ltv_1", "ltv_2"), game.getLtvEvent(24 * 3600L, 0.0, 10));
            // Past the 24 hour window of ltv_1; 72 hours is still inside ltv_2's.
            assertEquals(Collections.singletonList("ltv_2"), game.getLtvEvent(24 * 3600L + 1, 2.0, 0));
            // One second past 72 hours nothing qualifies, even with high revenue and a high count.
            assertEquals(Collections.emptyList(), game.getLtvEvent(72 * 3600L + 1, 100.0, 100));
            // A country without its own threshold takes "Other".
            Locale.setDefault(Locale.FRANCE);
            // Under the "Other" thresholds, revenue 1.0 reaches both events and 0.2 reaches only
            // ltv_1.
            assertEquals(Arrays.asList("ltv_1", "ltv_2"), game.getLtvEvent(3600L, 1.0, 0));
            assertEquals(Collections.singletonList("ltv_1"), game.getLtvEvent(3600L, 0.2, 0));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
