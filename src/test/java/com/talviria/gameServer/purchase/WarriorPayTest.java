/*
 * Runs WarriorPay end to end over Google Play billing and the game server API. It checks
 * verification, consumption, the locally stored pending orders, replenishment after a restart, the
 * refusal codes, and the analytics events tied to purchases. start() brings up the SDK and
 * optionally logs in. It then initialises WarriorPay, pulls the four products, and swaps the
 * billing client's purchase listener by reflection so that m_Paid decides how the next flow ends.
 * pay() sets m_Paid before each call. The log helpers read the Robolectric log to recover serial
 * ids and to compare the order of steps across tags.
 */
package com.talviria.gameServer.purchase;

import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.talviria.SdkTestBase;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorLoginType;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.purchase.bridge.WarriorPay;
import com.talviria.gameServer.purchase.bridge.WarriorPayCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPayCostOrderCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPayReplenishOrderCallback;
import com.talviria.gameServer.purchase.googlePay.WarriorGooglePay;
import com.talviria.gameServer.purchase.googlePay.WarriorGooglePayProductListCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.GameApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WarriorPayTest extends SdkTestBase {

    /**
     * The four product ids pulled in start(); their count is asserted there.
     */
    private static final String GEM = "com.talviria.gem100";
    private static final String AD_FREE = "com.talviria.adfree";
    private static final String PACK = "com.talviria.pack1";
    private static final String COINS = "com.talviria.coins";

    /** The purchase the next billing flow ends with; null keeps the stand-in's unpaid answer. */
    private volatile Purchase m_Paid;

    /** A callback's outcome: "ok", a failure code or a list. */
    static class Result implements WarriorPayCallback, WarriorPayCostOrderCallback, WarriorGameServerPurchaseVerifyOrderCallback {
        /**
         * Volatile so the waiting test thread sees a value written from a callback thread.
         */
        volatile Object value;
        public void onSuccess() { value = "ok"; }
        public void onFailed(String code) { value = code; }
        /**
         * Blocks until any callback has stored an outcome. A failure code therefore returns just
         * like "ok" does.
         */
        Object get() { await(() -> value != null); return value; }
    }

    /**
     * List callbacks store the list itself as the value, so get() returns either the list or a
     * failure code string.
     */
    static class Products extends Result implements WarriorGooglePayProductListCallback {
        public void onSuccess(List<ProductDetails> list) { value = list; }
    }

    static class Orders extends Result implements WarriorPayReplenishOrderCallback {
        public void onSuccess(List<Map<String, String>> list) { value = list; }
    }

    /** Starts the SDK, logs in as a tourist (if asked), starts WarriorPay and pulls the products. */
    private void start(boolean login) throws Exception {
        // A new android_id on each start, taken from nanoTime, so every test run presents a
        // different device id.
        Settings.System.putString(activity.getContentResolver(), "android_id", "h6-" + System.nanoTime());
        initSdk();
        // Login and pay wait until the SDK's dynamic request has finished.
        await(() -> WarriorGameServer.getInstance().isRequestDynamicFinish());
        if (login) {
            Result logged = new Result();
            WarriorLogin.getInstance().login(activity, WarriorLoginType.Tourist, new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
                public void onSuccess(WarriorLoginUnifyResult result) { logged.value = "ok"; }
                public void onFailed(String code) { logged.value = code; }
            });
            assertEquals("ok", logged.get());
        }
        WarriorPay.getInstance().init(activity);
        Products pulled = new Products();
        WarriorPay.getInstance().pullProductInfoList(Arrays.asList(GEM, AD_FREE, PACK, COINS), pulled);
        // All four ids must come back as product details. Otherwise later pay() calls would have
        // no product to buy.
        assertEquals(4, ((List<?>) pulled.get()).size());

        // Test code only: when m_Paid is set, the flow ends with it reported paid to the listener
        // the project gave the billing client, as Play would report it.
        Field clientField = WarriorGooglePay.class.getDeclaredField("m_BillingClient");
        clientField.setAccessible(true);
        Object client = clientField.get(WarriorGooglePay.getInstance());
        Field listenerField = BillingClient.class.getDeclaredField("m_PurchasesUpdatedListener");
        listenerField.setAccessible(true);
        PurchasesUpdatedListener project = (PurchasesUpdatedListener) listenerField.get(client);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // m_Paid is read at callback time, not when the listener is installed, so each pay() can
        // pick its own outcome. When it is null, the billing client's own result and list pass
        // through unchanged.
        listenerField.set(client, (PurchasesUpdatedListener) (result, purchases) -> {
            Purchase paid = m_Paid;
            project.onPurchasesUpdated(paid == null ? result : ok, paid == null ? purchases : Collections.singletonList(paid));
        });
    }

    /**
     * The purchase token is derived from the product id. Tests compare this same string with what
     * the SDK forwards to the server.
     */
    private static String purchaseJson(String productId) {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"tok-" + productId + "\",\"purchaseState\":0}";
    }

    /** pay() with the flow ending paid with the given signature, or unpaid for null. */
    private Object pay(String productId, String sign) throws Exception {
        // Only null gives an unpaid flow. An empty signature still produces a paid purchase, which
        // the server then judges.
        m_Paid = sign == null ? null : new Purchase(purchaseJson(productId), sign);
        Result paid = new Result();
        WarriorPay.getInstance().pay(productId, 4.99, paid);
        return paid.get();
    }

    /**
     * Returns the matching messages in log order, so the last element is the most recent.
     */
    private static List<String> lines(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(text)).collect(Collectors.toList());
    }

    /** Position of the first log line under the tag containing the text, -1 if none. */
    private static int at(String tag, String text) {
        // Scans the global log rather than one tag, so positions from different tags can be
        // compared for order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).tag.equals(tag) && logs.get(i).msg.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Serial id of the last billing flow (its obfuscated profile id). */
    private static String lastSerialId() {
        String serialId = null;
        for (String line : lines("BillingClient", "billing flow")) {
            // The loop overwrites serialId on every billing-flow line. The result is the last
            // flow's profile id, or null if that last line has none.
            Matcher m = Pattern.compile("profile=(\\d+)").matcher(line);
            serialId = m.find() ? m.group(1) : null;
        }
        return serialId;
    }

    private static List<Map<String, String>> pendingRows() {
        // No selection or ordering arguments are passed, so every row of the pending-purchase
        // table is returned.
        return WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", "warrior_game_purchase", new String[]{"id", "serialId", "productId"}, null, null, null, null, null, null);
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        start(true);

        // The flow ends paid with a signature, so pay() succeeds only after server verification
        // and consumption.
        assertEquals("ok", pay(GEM, "sig-1"));

        String serialId = lastSerialId();
        assertEquals("consumed", GameApi.orderState(serialId));
        int verify = at("WarriorGSPurchase", "/payment/android");
        // The first log line carrying dataJson is the verify request. Stripping the send prefix
        // leaves its JSON body.
        JSONObject sent = JSON.parseObject(lines("WarriorGSPurchase", "\"dataJson\"").get(0).replace("httpPOST sendMsg:", ""));
        assertEquals(purchaseJson(GEM), sent.getString("dataJson"));
        assertEquals("sig-1", sent.getString("sign"));
        assertEquals(serialId, sent.getString("serialId"));
        // The local-store log line must come before the verify request. The order is checked so
        // that a failed verification still leaves a record behind.
        int stored = at("WarriorPay", "存储内购数据到本地 订单号：" + serialId);
        assertTrue(stored >= 0 && stored < verify);
        // The server cost call must come before the local row is deleted.
        assertTrue(at("WarriorGSPurchase", "/payment/cost") < at("WarriorPay", "删除本地内购订单号数据：" + serialId));
        assertTrue(pendingRows().isEmpty());
        // The revenue expected in the AppsFlyer event differs from the 4.99 passed to pay().
        assertTrue(logged("AppsFlyer", "logEvent af_purchase {af_content_id=" + GEM + ", af_currency=USD, af_quantity=1, af_revenue=3.49"));
        // The analytics purchase_state values 1 through 4 must each be logged once this flow
        // completes.
        for (int stage = 1; stage <= 4; stage++) {
            assertTrue(logged("ThinkingAnalytics", "\"purchase_state\":" + stage));
        }
        assertTrue(logged("Warrior", "进入事件Purchase"));
    }

    @Test
    public void failedOrdersStayPendingAcrossRestartUntilReplenished() throws Exception {
        start(true);

        // The user does not pay: billing's USER_CANCELED code, nothing consumed or kept.
        assertEquals("1", pay(GEM, null));
        // Cancelling leaves the server order in its created state.
        assertEquals("created", GameApi.orderState(lastSerialId()));
        assertFalse(logged("BillingClient", "consumed"));
        assertTrue(pendingRows().isEmpty());

        // The server refuses an unsigned purchase: 5 tries, then its code; the record stays.
        assertEquals("400", pay(PACK, ""));
        String serialId = lastSerialId();
        // Exactly five verify requests are logged for the refused order, which is the retry count.
        assertEquals(5, lines("WarriorGSPurchase", "/payment/android").size());
        assertEquals(1, pendingRows().size());
        assertEquals(serialId, pendingRows().get(0).get("serialId"));

        // Restart: a new WarriorPay reads the same database, only rows whose id equals serialId.
        Map<String, String> foreign = new HashMap<>();
        // Its id differs from its serialId, so the restarted WarriorPay skips it. The row is still
        // there after the replenish below.
        foreign.put("id", "other");
        foreign.put("serialId", "123");
        foreign.put("productId", GEM);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", "warrior_game_purchase", foreign);
        // A separate instance rather than getInstance(), so pending orders can only come from the
        // database, not from memory.
        WarriorPay restarted = new WarriorPay();
        restarted.init(activity);

        // Meanwhile the server took a signed retry of that order, so it also lists it unconsumed.
        Map<String, Object> retry = new HashMap<>();
        retry.put("dataJson", purchaseJson(PACK));
        retry.put("sign", "sig-2");
        retry.put("serialId", serialId);
        Result verified = new Result();
        WarriorGameServerPurchase.getInstance().verifyOrder(retry, verified);
        assertEquals("ok", verified.get());

        Orders orders = new Orders();
        restarted.getUnconsumeOrderList(orders);
        List<?> list = (List<?>) orders.get();
        // The order appears twice: first the local row with serialId and productId only, then the
        // server's entry, which also carries the amount.
        assertEquals(2, list.size());
        Map<String, String> local = new HashMap<>();
        local.put("serialId", serialId);
        local.put("productId", PACK);
        assertEquals(local, list.get(0));
        // The server entry reports the amount as the string "4.99".
        local.put("amount", "4.99");
        assertEquals(local, list.get(1));

        Result replenished = new Result();
        // Replenishing consumes the order on the server and removes its local row, leaving only
        // the foreign row.
        restarted.replenishOrder(serialId, replenished);
        assertEquals("ok", replenished.get());
        assertEquals("consumed", GameApi.orderState(serialId));
        assertEquals(1, pendingRows().size());
        assertEquals("other", pendingRows().get(0).get("id"));
    }

    @Test
    public void entryPointsRefuseBeforeInitAndWithoutLogin() throws Exception {
        // This is the same singleton that start() initialises later in the test.
        WarriorPay pay = WarriorPay.getInstance();
        Products pulled = new Products();
        Result paid = new Result();
        Orders orders = new Orders();
        Result replenished = new Result();
        pay.pullProductInfoList(Collections.singletonList(GEM), pulled);
        pay.pay(GEM, 4.99, paid);
        pay.getUnconsumeOrderList(orders);
        pay.replenishOrder("1", replenished);
        for (Result result : Arrays.asList(pulled, paid, orders, replenished)) {
            // Before init, each of the four entry points fails with 1001.
            assertEquals("1001", result.get());
        }

        Products unconnected = new Products();
        WarriorGooglePay.getInstance().pullProductInfoList(Collections.singletonList(GEM), unconnected);
        // WarriorGooglePay used directly before any billing connection reports 901.
        assertEquals("901", unconnected.get());

        start(false);
        Products again = new Products();
        pay.pullProductInfoList(Collections.singletonList(GEM), again);
        // After start(false), even though start pulled products successfully, this second pull of
        // one product reports 902.
        assertEquals("902", again.get());
        paid = new Result();
        orders = new Orders();
        replenished = new Result();
        pay.pay(GEM, 4.99, paid);
        pay.getUnconsumeOrderList(orders);
        pay.replenishOrder("1", replenished);
        for (Result result : Arrays.asList(paid, orders, replenished)) {
            // Without a login, pay, order listing and replenishment each fail with 1000.
            assertEquals("1000", result.get());
        }
    }

    @Test
    public void appsFlyerEventsFollowProductListsAndRoleAge() throws Exception {
        start(true);
        long now = System.currentTimeMillis() / 1000;

        // The role creation time is set three days back for GEM, then one day back for the later
        // purchases.
        WarriorGameInfo.getInstance().setCreateRoleTimeStamp(now - 3 * 24 * 3600);
        assertEquals("ok", pay(GEM, "s"));
        WarriorGameInfo.getInstance().setCreateRoleTimeStamp(now - 24 * 3600);
        assertEquals("ok", pay(AD_FREE, "s"));
        assertEquals("ok", pay(PACK, "s"));
        assertEquals("ok", pay(COINS, "s"));
        // An id outside the pulled list fails with 1005 and logs no purchase event.
        assertEquals("1005", pay("com.talviria.unknown", "s"));

        // Four af_purchase events, one for each paid product, none for the unknown id.
        assertEquals(4, lines("AppsFlyer", "logEvent af_purchase ").size());
        // Takes the word after "logEvent" as the event name and keeps the ones without an af_
        // prefix. Gem, ad_free and pack each get one, in purchase order, and COINS gets none.
        assertEquals(Arrays.asList("gem", "ad_free", "pack"), lines("AppsFlyer", "logEvent ").stream()
                .map(l -> l.split(" ")[1]).filter(e -> !e.startsWith("af_")).collect(Collectors.toList()));
        // Exactly one af_first_purchase is logged, and it names AD_FREE even though GEM was paid
        // first.
        List<String> first = lines("AppsFlyer", "logEvent af_first_purchase ");
        assertEquals(1, first.size());
        assertTrue(first.get(0).contains("af_content_id=" + AD_FREE));
    }
}
