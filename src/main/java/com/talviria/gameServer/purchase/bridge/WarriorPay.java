/*
 * Runs an in-app purchase from server order creation through Google Play billing, server
 * verification and consumption, and keeps a local record of verified-but-unconsumed orders. The
 * lazily created singleton must be given an Activity through init before use; until then each
 * public method reports "1001" to its callback. pay stores the product, amount and callback in
 * instance fields, which the chained callbacks (createOrder, pullUpPayment, verifyOrder,
 * verifyOrderFinish) read and clearTempData resets, so these fields hold one purchase at a time.
 * Orders are written to an SQLite table and an in-memory map before verification and removed once
 * consumed, so getUnconsumeOrderList can return them together with the server's list for
 * replenishment.
 */
package com.talviria.gameServer.purchase.bridge;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.talviria.bi.WarriorBI;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.common.WarriorEventType;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseReplenishOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseVerifyOrderCallback;
import com.talviria.gameServer.purchase.googlePay.WarriorGooglePay;
import com.talviria.gameServer.purchase.googlePay.WarriorGooglePayProductListCallback;
import com.talviria.gameServer.purchase.googlePay.WarriorGooglePayPurchaseCallback;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorPay {
    private static final String TAG = "WarriorPay";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WarriorPay m_Inst;
    /**
     * Counts verifyOrder attempts for the current purchase; reset to 0 on each Google Play success
     * and after the fifth failed attempt.
     */
    private int m_TotalVerifyNum = 0;
    private Purchase m_CurrentPurchase = null;
    private String m_CurrentProductId = "";
    private double m_CurrentProductAmount = 0.00;
    private String m_CurrentSerialId = "";
    private WarriorPayCallback m_WarriorPayCallback;
    private WarriorPayReplenishOrderCallback m_WarriorPayReplenishOrderCallback;
    /**
     * Every reported revenue is the amount times this factor, e.g. 4.99 * 0.7 = 3.493.
     */
    private float m_RevenueCoefficient = 0.7f;

    /**
     * These three lists decide which extra AppsFlyer event follows af_purchase; they are filled
     * from game config during init.
     */
    private List<String> m_GemProductIdList = new ArrayList<>();
    private List<String> m_AdFreeProductIdList = new ArrayList<>();
    private List<String> m_PackProductIdList = new ArrayList<>();

    private Activity m_Activity = null;

    /**
     * Column names set by createPurchaseDataTable; null until init runs, so the add, delete and
     * read helpers depend on init having run.
     */
    private String[] m_DbPurchaseFields = null;
    private String m_PurchaseDataTable = "warrior_game_purchase";
    /**
     * Keyed by serialId with productId as value, mirroring the rows of the purchase table.
     */
    private Map<String, String> m_PurchaseOrderMap = new HashMap<>(); // 本地未消耗的订单列表
    private boolean m_isInited = false;

    public static WarriorPay getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorPay();
        }
        return m_Inst;
    }

    /**
     * Only the first call takes effect; later calls just log in debug mode. The table is created
     * before it is read because createPurchaseDataTable also sets m_DbPurchaseFields, which the
     * read needs.
     */
    public void init(Activity activity) {
        if (m_isInited) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_isInited = true;
        m_Activity = activity;
        WarriorGooglePay.getInstance().init(activity);
        // 本地数据处理(用于检测本地缓存数据是否有没消耗的订单)
        createPurchaseDataTable();
        launchAndReadDataTable();
        initExtraAnalyticsProductConfig();
    }

    /**
     * Each config value is a comma-separated id list, e.g. "gem_100,gem_500" adds two ids; an
     * empty string adds none. Entries are not trimmed, so ids must match the config text exactly.
     */
    private void initExtraAnalyticsProductConfig() {
        String productIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_gem");
        if (!productIds.equals("")) {
            String[] productIdArr = productIds.split(",");
            for (int i = 0; i < productIdArr.length; i++) {
                m_GemProductIdList.add(productIdArr[i]);
            }
        }

        productIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_ad_free");
        if (!productIds.equals("")) {
            String[] productIdArr = productIds.split(",");
            for (int i = 0; i < productIdArr.length; i++) {
                m_AdFreeProductIdList.add(productIdArr[i]);
            }
        }

        productIds = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_pack");
        if (!productIds.equals("")) {
            String[] productIdArr = productIds.split(",");
            for (int i = 0; i < productIdArr.length; i++) {
                m_PackProductIdList.add(productIdArr[i]);
            }
        }
    }

    /**
     * 拉取商品列表
     * @param productIdList 要拉取的商品id列表
     */
    public void pullProductInfoList(List<String> productIdList, WarriorGooglePayProductListCallback googlePayProductListCallback) {
        if (!m_isInited) {
            googlePayProductListCallback.onFailed("1001");
            return;
        }
        WarriorGooglePay.getInstance().pullProductInfoList(productIdList, googlePayProductListCallback);
    }

    /**
     * 发起购买
     * @param productId 购买商品id
     * @param productAmount 购买商品价格
     */
    public void pay(String productId, double productAmount, WarriorPayCallback warriorPayCallback) {
        if (!m_isInited) {
            warriorPayCallback.onFailed("1001");
            return;
        }
        // Kept in fields because the asynchronous callbacks and the analytics helpers read them
        // instead of parameters.
        m_CurrentProductId = productId;
        m_CurrentProductAmount = productAmount;
        m_WarriorPayCallback = warriorPayCallback;
        // Stage 1 marks the start; stages 2, 3 and 4 follow the Google Play success, server
        // verification and consumption.
        event2WarriorAnalytics(1);

        // 服务器请求创建订单， 拿到订单号后拉起支付
        Map<String, Object> createOrderReq = new HashMap<>();
        createOrderReq.put("productId", productId);
        createOrderReq.put("amount", productAmount);
        createOrderReq.put("type", "1");
        WarriorGameServerPurchase.getInstance().createOrder(createOrderReq, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String serialId) {
                // The server's serialId becomes the order id handed to Google Play and later used
                // for verify and cost requests.
                m_CurrentSerialId = serialId;
                pullUpPayment();
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(code);
                // The callback is invoked before clearTempData nulls the field that holds it.
                clearTempData();
            }
        });
    }

    /**
     * 拉取未消耗的订单列表
     */
    public void getUnconsumeOrderList(WarriorPayReplenishOrderCallback warriorPayReplenishOrderCallback) {
        if (!m_isInited) {
            warriorPayReplenishOrderCallback.onFailed("1001");
            return;
        }
        // Held in a field for the server response and set back to null after one success or
        // failure.
        m_WarriorPayReplenishOrderCallback = warriorPayReplenishOrderCallback;
        WarriorGameServerPurchase.getInstance().replenishOrder(new WarriorGameServerPurchaseReplenishOrderCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> orderList) {
                // Local unconsumed orders come first and the server's orders are appended; entries
                // with the same serialId from both sources are not merged.
                List<Map<String, String>> localOrderList = getNotCostProductData();
                for (Map<String, String> orderData : orderList) {
                    localOrderList.add(orderData);
                }
                m_WarriorPayReplenishOrderCallback.onSuccess(localOrderList);
                m_WarriorPayReplenishOrderCallback = null;
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayReplenishOrderCallback.onFailed(code);
                m_WarriorPayReplenishOrderCallback = null;
            }
        });
    }

    /**
     * 消耗未消耗的订单列表的订单
     * @param serialId 订单号
     */
    public void replenishOrder(String serialId, WarriorPayCostOrderCallback warriorPayCostOrderCallback) {
        if (!m_isInited) {
            warriorPayCostOrderCallback.onFailed("1001");
            return;
        }
        // The local record is deleted only after the server confirms the cost, so a failed cost
        // leaves the order in the unconsumed list.
        Map<String, Object> costOrderReq = new HashMap<>();
        costOrderReq.put("serialId", serialId);
        WarriorGameServerPurchase.getInstance().costOrder(costOrderReq, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess() {
                deletePurchaseOrderData(serialId);
                warriorPayCostOrderCallback.onSuccess();
            }

            @Override
            public void onFailed(String code) {
                warriorPayCostOrderCallback.onFailed(code);
            }
        });
    }

    private void pullUpPayment() {
        // The login user id goes to Google Play along with the product id and serialId.
        WarriorGooglePay.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, WarriorGameServerLogin.getInstance().getUserId(), new WarriorGooglePayPurchaseCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                // Analytics run once per Google Play success, before verification, and read the
                // current amount and product id, so they must come before any clearTempData.
                event2BI();
                event2Appsflyer();
                eventFirstPurchase2Appsflyer();
                event2WarriorAnalytics(2);
                event2TAUserProperty();
                // The purchase is kept so that failed verifications can retry with it; the counter
                // starts again from zero.
                m_CurrentPurchase = purchase;
                m_TotalVerifyNum = 0;
                verifyOrder(m_CurrentPurchase);
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(code);
                clearTempData();
            }
        });
    }

    /**
     * Each call counts one attempt and asks the server to verify; on failure it calls itself
     * again, so attempts 1 to 4 retry and a failed fifth attempt reports that failure's code.
     */
    private void verifyOrder(Purchase purchase) {
        m_TotalVerifyNum++;
        Map<String, Object> verifyOrderReq = new HashMap<>();
        verifyOrderReq.put("dataJson", purchase.getOriginalJson());
        verifyOrderReq.put("sign", purchase.getSignature());
        verifyOrderReq.put("serialId", m_CurrentSerialId);
        // Recorded locally before the server answers, so a verification or cost failure still
        // leaves the order for replenishment; on retries the map entry is simply overwritten.
        addPurchaseOrderData(m_CurrentSerialId, m_CurrentProductId);
        WarriorGameServerPurchase.getInstance().verifyOrder(verifyOrderReq, new WarriorGameServerPurchaseVerifyOrderCallback() {
            @Override
            public void onSuccess() {
                verifyOrderFinish();
            }

            @Override
            public void onFailed(String code) {
                if (m_TotalVerifyNum >= 5) {
                    m_TotalVerifyNum = 0;
                    m_WarriorPayCallback.onFailed(code);
                    clearTempData();
                } else {
                    // Retries only when a purchase is stored; otherwise the failure is reported at
                    // once.
                    if (m_CurrentPurchase != null) {
                        verifyOrder(m_CurrentPurchase);
                    } else {
                        m_WarriorPayCallback.onFailed(code);
                        clearTempData();
                    }
                }
            }
        });
    }

    /**
     * Stage 3 is sent after verification, then the order is consumed on the server; if that fails,
     * the local record stays and the order remains in the unconsumed list.
     */
    private void verifyOrderFinish() {
        event2WarriorAnalytics(3);
        Map<String, Object> costOrderReq = new HashMap<>();
        costOrderReq.put("serialId", m_CurrentSerialId);
        WarriorGameServerPurchase.getInstance().costOrder(costOrderReq, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess() {
                event2WarriorAnalytics(4);
                // Deleted before clearTempData nulls m_CurrentSerialId, which this call reads.
                deletePurchaseOrderData(m_CurrentSerialId);
                m_WarriorPayCallback.onSuccess();
                clearTempData();
            }

            @Override
            public void onFailed(String code) {
                m_WarriorPayCallback.onFailed(code);
                clearTempData();
            }
        });
    }

    /**
     * Both the id and serialId columns hold the serialId; launchAndReadDataTable only loads rows
     * where they match.
     */
    private void addPurchaseOrderData(String serialId, String productId) {
        m_PurchaseOrderMap.put(serialId, productId);
        Map<String, String> purchaseData = new HashMap<>();
        purchaseData.put(m_DbPurchaseFields[0], serialId);
        purchaseData.put(m_DbPurchaseFields[1], serialId);
        purchaseData.put(m_DbPurchaseFields[2], productId);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_PurchaseDataTable, purchaseData);

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "存储内购数据到本地 订单号：" + serialId + "  productId" + productId);
        }
    }

    private void deletePurchaseOrderData(String serialId) {
        m_PurchaseOrderMap.remove(serialId);
        // Rows are deleted by the id column, which equals the serialId for rows written by
        // addPurchaseOrderData.
        String dataName = this.m_DbPurchaseFields[0];
        String whereClause = dataName + "=?";
        String[] whereArgs = { serialId };
        WarriorSQLiteTools.getInstance().deleteData("warrior_sdk_db", m_PurchaseDataTable, whereClause, whereArgs);
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "删除本地内购订单号数据：" + serialId);
        }
    }

    private void createPurchaseDataTable() {
        // The order here is relied on elsewhere: index 0 is id, 1 is serialId, 2 is productId.
        m_DbPurchaseFields = new String[] { "id", "serialId", "productId" };
        Map<String, String> fieldInfo = new HashMap<>();
        fieldInfo.put(m_DbPurchaseFields[0], "varchar(20)");
        fieldInfo.put(m_DbPurchaseFields[1], "varchar(20)");
        fieldInfo.put(m_DbPurchaseFields[2], "varchar(30)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", m_PurchaseDataTable, fieldInfo);
    }

    private void launchAndReadDataTable() {
        // Reads every row with no selection, grouping, ordering or limit; a null result leaves the
        // map empty.
        List<Map<String, String>> result = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", m_PurchaseDataTable, m_DbPurchaseFields, null, null, null, null, null, null);
        if (result == null) {
            return;
        }
        for (int i = 0; i < result.size(); i++) {
            Map<String, String> purchaseMap = result.get(i);
            // Objects.equals also handles null values; rows whose id differs from serialId are
            // skipped.
            if (Objects.equals(purchaseMap.get(m_DbPurchaseFields[0]), purchaseMap.get(m_DbPurchaseFields[1]))) {
                m_PurchaseOrderMap.put(purchaseMap.get(m_DbPurchaseFields[1]), purchaseMap.get(m_DbPurchaseFields[2]));
            }
        }
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, "本地沒有消耗的订单列表: " + JSON.toJSONString(m_PurchaseOrderMap));
        }
    }

    private List<Map<String, String>> getNotCostProductData() {
        List<Map<String, String>> purchaseList = new ArrayList<>();
        // A fresh list is built on each call, so the caller may append to it; order follows
        // HashMap iteration and is unspecified.
        for (String key : m_PurchaseOrderMap.keySet()) {
            Map<String, String> purchaseData = new HashMap<>();
            purchaseData.put("serialId", key);
            purchaseData.put("productId", m_PurchaseOrderMap.get(key));
            purchaseList.add(purchaseData);
        }
        return purchaseList;
    }

    /**
     * m_CurrentPurchase and m_TotalVerifyNum are not reset here; pullUpPayment resets them on the
     * next success.
     */
    private void clearTempData() {
        m_CurrentSerialId = null;
        m_CurrentProductId = null;
        m_CurrentProductAmount = 0.00;
        m_WarriorPayCallback = null;
    }

    private void event2Appsflyer() {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", "USD");// 固定用USD
        eventValue.put("af_quantity", 1);
        eventValue.put("af_content_id", m_CurrentProductId);
        AppsFlyerLib.getInstance().logEvent(m_Activity, "af_purchase", eventValue);
        // At most one category event is sent, checked in the order gem, ad_free, pack, so an id
        // listed in several lists only logs the first match.
        if (m_GemProductIdList.contains(m_CurrentProductId)) {
            AppsFlyerLib.getInstance().logEvent(m_Activity, "gem", eventValue);
        } else if (m_AdFreeProductIdList.contains(m_CurrentProductId)) {
            AppsFlyerLib.getInstance().logEvent(m_Activity, "ad_free", eventValue);
        } else if (m_PackProductIdList.contains(m_CurrentProductId)) {
            AppsFlyerLib.getInstance().logEvent(m_Activity, "pack", eventValue);
        }
    }

    private void eventFirstPurchase2Appsflyer() {
        // Skipped once the record is "1", so this event fires at most once while the record
        // persists.
        if (WarriorGameInfo.getInstance().getFirstPurchaseRecord().equals("1")) {
            return;
        }
        long currentTime = System.currentTimeMillis() / 1000;
        // 60*60*24*2 = 172800 seconds, compared against seconds since role creation; a role
        // created 100000 s ago passes, one created 200000 s ago returns.
        if (currentTime - WarriorGameInfo.getInstance().getCreateRoleTimeStamp() > 60 * 60 * 24 * 2) {
            return;
        }
        // The record is set before logging, so a later purchase will not log the event again.
        WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");

        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", "USD");// 固定用USD
        eventValue.put("af_quantity", 1);
        eventValue.put("af_content_id", m_CurrentProductId);
        AppsFlyerLib.getInstance().logEvent(m_Activity, "af_first_purchase", eventValue);
    }

    private void event2WarriorAnalytics(int stage) {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> value = new HashMap<>();
        value.put("product_id", m_CurrentProductId);
        value.put("price", revenue);
        // Stage is 1 to 4 as set by the callers in the purchase flow.
        value.put("state", stage);
        WarriorAnalytics.getInstance().event("purchase", value);
    }

    private void event2TAUserProperty() {
        try {
            double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
            JSONObject totalPayJson = new JSONObject();
            // Revenue goes under the "add" operation and the payment time, formatted for GMT+8:00,
            // under "setOnce".
            totalPayJson.put("total_pay_amount", revenue);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", totalPayJson);

            JSONObject firstPayJson = new JSONObject();
            firstPayJson.put("first_pay_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", firstPayJson);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void event2BI() {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> data = new HashMap<>();
        data.put("currency", "USD");
        data.put("productId", m_CurrentProductId);
        // The "imei" field carries the order serialId here.
        data.put("imei", m_CurrentSerialId);
        data.put("revenue", revenue);
        data.put("createRoleTime", WarriorGameInfo.getInstance().getCreateRoleTimeStamp());
        try {
            // Any exception while reading the advertising id yields an empty deviceId, so the BI
            // event is still sent.
            data.put("deviceId", AdvertisingIdClient.getAdvertisingIdInfo(m_Activity).getId());
        } catch (Exception e) {
            data.put("deviceId", "");
        }
        WarriorBI.getInstance().event(WarriorEventType.Purchase, data);
    }
}
