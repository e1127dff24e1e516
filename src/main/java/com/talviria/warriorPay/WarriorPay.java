/*
 * Runs in-app purchases behind one shared instance. init must run first; pullProductInfoList, pay,
 * replenishOrder and costOrder otherwise report a failure message. A purchase is a chain of
 * callbacks: the game server creates an order and returns a serial id, then Google Pay takes the
 * payment. The serial and product ids are saved to a local SQLite table and an in-memory map, and
 * the server verifies the receipt and consumes the order. Only then is the record deleted and the
 * caller told. The m_Current fields and m_WarriorPayCallback hold the one purchase in flight,
 * while replenishOrder and costOrder recover orders left unconsumed.
 */
package com.talviria.warriorPay;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.talviria.bi.WarriorBI;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.common.WarriorEventType;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.gameServer.WarriorGameServerLogin;
import com.talviria.gameServer.WarriorGameServerPurchase;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseReplenishOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseVerifyOrderCallback;
import com.talviria.googlePay.WarriorGooglePay;
import com.talviria.googlePay.WarriorGooglePayProductListCallback;
import com.talviria.googlePay.WarriorGooglePayPurchaseCallback;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 游戏内购
 */
public class WarriorPay {

    /** 日志标识 */
    private static final String TAG = "WarriorPay";

    /** 句柄 */
    private static WarriorPay m_Inst;

    /** 临时保存当前 购买 的商品  */
    private String m_CurrentProductId = "";
    /** 临时保存 当前商品 的金额 */
    private String m_CurrentProductAmount = "";
    /** 临时保存 当前订单id */
    private String m_CurrentSerialId = "";
    /** 收益系数 */
    private float m_RevenueCoefficient = 0.7f;
    /** 临时保存Activity对象 */
    private Activity m_Activity = null;
    /** 数据库  内购数据字段 */
    private String[] m_DbPurchaseFields = null;
    /** 数据库  内购 记录 数据表名 */
    private String m_PurchaseDataTable = "warrior_game_purchase";
    /**
     * 本地未消耗 的 订单
     * key:  serialId
     * value:  productId
     */
    private Map<String, String> m_PurchaseOrderMap = new HashMap<>();
    /** 内购支付 回调函数 */
    private WarriorPayCallback m_WarriorPayCallback;
    /** 查询 上次未消耗的订单 的回调函数 */
    private WarriorPayReplenishOrderCallback m_WarriorPayReplenishOrderCallback;
    /** 是否初始化  */
    private boolean m_isInited = false;


    /**
     * 获取单例
     *
     * @return 单例
     */
    public static WarriorPay getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorPay();
        }
        return m_Inst;
    }

    /**
     * 初始化内购管理器
     * <p> 在游戏Activity的 onCreate() 方法中调用
     *
     * @param activity Activity
     */
    public void init(Activity activity) {
        // Repeat calls return here and keep everything from the first call, including the stored
        // activity and the loaded order map.
        if (m_isInited) {
            if (WarriorGame.getInstance().getDebugMode())
                Log.d(TAG, "init: 重复初始化");
            return;
        }
        m_isInited = true;
        // The steps below must keep this order. createPurchaseDataTable sets m_DbPurchaseFields,
        // which launchAndReadDataTable and every later record helper index into, and the table
        // must exist before it is read.
        m_Activity = activity;
        // google 支付初始化
        WarriorGooglePay.getInstance().init(activity);
        // 创建支付订单数据库
        createPurchaseDataTable();
        // 读取本地数据库未消耗的订单
        launchAndReadDataTable();
    }

    /**
     * 拉取 商品列表信息
     *
     * @param productIdList 商品ID列表
     * @param callback      回调函数
     */
    public void pullProductInfoList(List<String> productIdList, final WarriorGooglePayProductListCallback callback) {
        // Once init has run, the product lookup is passed to Google Pay unchanged.
        if (!m_isInited) {
            callback.onFailed("WarriorPay 模块未初始化！");
            return;
        }
        WarriorGooglePay.getInstance().pullProductInfoList(productIdList, callback);
    }

    /**
     * 拉起支付
     *
     * @param productId             商品ID
     * @param amount                商品金额
     * @param type             		支付类型
     * @param warriorPayCallback 回调函数
     */
    public void pay(String productId, String amount, String type, final WarriorPayCallback warriorPayCallback) {
        if (!m_isInited) {
            warriorPayCallback.onFailed("WarriorPay 模块未初始化！");
            return;
        }

        // These fields describe the one purchase in flight; a second pay call before the first
        // finishes overwrites them and the stored callback.
        m_CurrentProductId = productId;
        // amount must parse as a float, because every analytics helper multiplies it by
        // m_RevenueCoefficient, starting with the state 1 event just below.
        m_CurrentProductAmount = amount;
        m_WarriorPayCallback = warriorPayCallback;
        // 日志
        event2WarriorAnalytics(1);
        // 设置参数
        Map<String, Object> params = new HashMap<>();
        params.put("productId", productId);
        params.put("amount", amount);
        // type must be a decimal integer string, or parseInt throws here after the purchase fields
        // and the start event have already been set.
        params.put("type", Integer.parseInt(type));
        // 创建支付订单
        WarriorGameServerPurchase.getInstance().createOrder(params, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String serialId) {
                // The server's serial id goes with the Google Pay request and later identifies the
                // order for verification, consumption and the local record.
                m_CurrentSerialId = serialId;
                // 拉起支付
                pullUpPayment();
            }

            @Override
            public void onFailed(String msg) {
                m_WarriorPayCallback.onFailed(msg);
                // Every terminal branch calls clearTempData, so the next pay starts with no
                // leftover product, serial or callback.
                clearTempData();
            }
        });
    }

    /**
     * 获取上次 未消耗的 订单
     *
     * @param warriorPayReplenishOrderCallback 回调函数
     */
    public void replenishOrder(final WarriorPayReplenishOrderCallback warriorPayReplenishOrderCallback) {
        if (!m_isInited) {
            warriorPayReplenishOrderCallback.onFailed("WarriorPay 模块未初始化！");
            return;
        }
        m_WarriorPayReplenishOrderCallback = warriorPayReplenishOrderCallback;
        // 从服务器中获取 未消耗的 订单
        WarriorGameServerPurchase.getInstance().replenishOrder(new WarriorGameServerPurchaseReplenishOrderCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> serverList) {
                // The local list is built from the in-memory map, so it holds orders saved by
                // verifyOrder, in this session or loaded at init, that a successful consume has
                // not yet deleted.
                List<Map<String, String>> localList = getNotCostProductData();
                // 将 本地的 和服务器端的 进行合并
                for (Map<String, String> purchaseMap : serverList) {
                    // Server entries are appended after the local ones with no de-duplication, so
                    // an order present in both sources is listed once from each.
                    localList.add(purchaseMap);
                }
                m_WarriorPayReplenishOrderCallback.onSuccess(localList);
                // Cleared after use so one request delivers one result; a second replenishOrder
                // before the reply replaces the stored callback.
                m_WarriorPayReplenishOrderCallback = null;
            }

            @Override
            public void onFailed(String msg) {
                m_WarriorPayReplenishOrderCallback.onFailed(msg);
                m_WarriorPayReplenishOrderCallback = null;
            }
        });
    }

    /**
     * 消耗订单
     *
     * @param serialId              订单号
     * @param warriorPayCostOrderCallback 回调函数
     */
    public void costOrder(final String serialId, final WarriorPayCostOrderCallback warriorPayCostOrderCallback) {
        if (!m_isInited) {
            warriorPayCostOrderCallback.onFailed("WarriorPay 模块未初始化！");
            return;
        }
        // 设置参数
        Map<String, Object> params = new HashMap<>();
        // Only the serial id is sent. The local record is removed only after the server confirms,
        // so a failed consume leaves the order available to a later replenishOrder.
        params.put("serialId", serialId);
        // 去服务器消耗订单
        WarriorGameServerPurchase.getInstance().costOrder(params, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess() {
                deletePurchaseOrderData(serialId);
                warriorPayCostOrderCallback.onSuccess();
            }

            @Override
            public void onFailed(String msg) {
                warriorPayCostOrderCallback.onFailed(msg);
            }
        });
    }

    // region 支付私有函数

    /**
     * 拉起支付
     */
    private void pullUpPayment() {
        // 拉起支付
        WarriorGooglePay.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, WarriorGameServerLogin.getInstance().getUserId(), new WarriorGooglePayPurchaseCallback() {
            /**
             * 支付 回调
             *
             * @param purchase 支付信息
             */
            @Override
            public void onSuccess(Purchase purchase) {
                // 打点
                event2BI();
                // Payment success is logged to BI, AppsFlyer and analytics (state 2) before
                // verification, so these events are sent even if the server later rejects the
                // receipt.
                event2Appsflyer();
                event2WarriorAnalytics(2);
                // 拉起支付成功，开始验证支付
                verifyOrder(purchase);
            }

            @Override
            public void onFailed(String msg) {
                m_WarriorPayCallback.onFailed(msg);
                clearTempData();
            }

            @Override
            public void onCancel() {
                m_WarriorPayCallback.onCancel();
                clearTempData();
            }
        });
    }

    /**
     * 去服务端 验证订单合法
     *
     * @param purchase 支付信息
     */
    private void verifyOrder(Purchase purchase) {
        // The server receives Google's original purchase JSON and its signature together with the
        // serial id created for this order. The record is saved locally before the request goes
        // out, so a failed verify or an app restart still leaves the paid order available to
        // replenishOrder.
        Map<String, Object> params = new HashMap<>();
        // 支付数据
        params.put("dataJson", purchase.getOriginalJson());
        // 签名
        params.put("sign", purchase.getSignature());
        // 订单Id
        params.put("serialId", m_CurrentSerialId);
        // 将订单id 和 商品id 临时存储到本地，等待下次消耗
        addPurchaseOrderData(m_CurrentSerialId, m_CurrentProductId);
        // 去服务端验证
        WarriorGameServerPurchase.getInstance().verifyOrder(params, new WarriorGameServerPurchaseVerifyOrderCallback() {
            /**
             * 验证成功
             */
            @Override
            public void onSuccess() {
                verifyOrderFinish();
            }

            /**
             * 验证失败
             *
             * @param msg 失败原因
             */
            @Override
            public void onFailed(String msg) {
                // A verify failure keeps the local record; only the in-flight fields are cleared.
                m_WarriorPayCallback.onFailed(msg);
                clearTempData();
            }
        });
    }

    /**
     * 订单 验证成功后调用
     * <p> 消费订单
     */
    private void verifyOrderFinish() {
        // 日志
        event2WarriorAnalytics(3);
        // Consumption uses the serial id from the in-flight fields; analytics state 3 marks
        // verification passed and state 4 marks consumption done.
        Map<String, Object> params = new HashMap<>();
        params.put("serialId", m_CurrentSerialId);
        // 消费订单
        WarriorGameServerPurchase.getInstance().costOrder(params, new WarriorGameServerPurchaseCostOrderCallback() {
            @Override
            public void onSuccess() {
                // 日志
                event2WarriorAnalytics(4);
                // 消费订单成功后，删除本地订单记录
                deletePurchaseOrderData(m_CurrentSerialId);
                // 消费成功回调
                m_WarriorPayCallback.onSuccess();
                // clearTempData runs last because the analytics call and deletePurchaseOrderData
                // above still read the in-flight fields.
                clearTempData();
            }

            @Override
            public void onFailed(String msg) {
                m_WarriorPayCallback.onFailed(msg);
                // If consumption fails the local record stays, so the order can still be returned
                // by replenishOrder and consumed with costOrder.
                clearTempData();
            }
        });
    }

    //endregion

    // region 本地订单数据管理

    /**
     * 内存和本地数据库  添加 订单号 和 商品ID 映射
     *
     * @param serialId  订单号
     * @param productId 商品ID
     */
    private void addPurchaseOrderData(String serialId, String productId) {
        // id and serialId both hold the serial id, because launchAndReadDataTable only restores
        // rows where the two are equal.
        m_PurchaseOrderMap.put(serialId, productId);
        Map<String, String> data = new HashMap<>();
        data.put(m_DbPurchaseFields[0], serialId);
        data.put(m_DbPurchaseFields[1], serialId);
        data.put(m_DbPurchaseFields[2], productId);
        WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_PurchaseDataTable, data);
        if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "存储内购数据到本地 订单号：" + serialId + "  productId" + productId);
    }

    /**
     * 根据 订单号  删除 本地记录的数据
     *
     * @param serialId 订单号
     */
    private void deletePurchaseOrderData(String serialId) {
        // Rows are matched on the id column, which addPurchaseOrderData fills with the serial id.
        m_PurchaseOrderMap.remove(serialId);
        String whereClause = m_DbPurchaseFields[0] + "=?";
        String[] whereArgs = {serialId};
        WarriorSQLiteTools.getInstance().deleteData("warrior_sdk_db", m_PurchaseDataTable, whereClause, whereArgs);
        if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "删除本地内购订单号数据：" + serialId);
    }

    /**
     * 创建内购订单数据表
     */
    private void createPurchaseDataTable() {
        // The order matters: index 0 is id, 1 is serialId and 2 is productId, and every helper
        // here addresses the columns by these indexes.
        m_DbPurchaseFields = new String[]{"id", "serialId", "productId"};
        Map<String, String> filedMap = new HashMap<>();
        filedMap.put(m_DbPurchaseFields[0], "varchar(20)");
        filedMap.put(m_DbPurchaseFields[1], "varchar(20)");
        filedMap.put(m_DbPurchaseFields[2], "varchar(30)");
        WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", m_PurchaseDataTable, filedMap);
    }

    /**
     * 启动并读取 数据表
     * <p> 主要是读取 本地未消耗的 订单号
     */
    private void launchAndReadDataTable() {
        // Every row of the table is read, with no filter or ordering.
        List<Map<String, String>> mapList = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", m_PurchaseDataTable, m_DbPurchaseFields, null, null, null, null, null, null);
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> dataMap = mapList.get(i);
            // id 和 serialId 相同，代表复制没有 消耗的 订单
            if (Objects.equals(dataMap.get(m_DbPurchaseFields[0]), dataMap.get(m_DbPurchaseFields[1]))) {
                m_PurchaseOrderMap.put(dataMap.get(m_DbPurchaseFields[1]), dataMap.get(m_DbPurchaseFields[2]));
            }
        }
        if (WarriorGame.getInstance().getDebugMode())
            Log.d(TAG, "本地没有消耗的订单列表: " + JSON.toJSONString(m_PurchaseOrderMap));
    }

    /**
     * 将 本地未消耗的 订单数据 转换成 标签map 结构
     *
     * @return 未消耗的 订单 标签map 列表
     */
    private List<Map<String, String>> getNotCostProductData() {
        List<Map<String, String>> mapList = new ArrayList<>();
        // Each entry becomes a map with the keys serialId and productId, the same keys the
        // replenish callback documents; for example, S→P becomes {serialId=S, productId=P}. The
        // order follows HashMap iteration, not the order the orders were saved in.
        for (String purchaseOrderId : m_PurchaseOrderMap.keySet()) {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put(m_DbPurchaseFields[1], purchaseOrderId);
            dataMap.put(m_DbPurchaseFields[2], m_PurchaseOrderMap.get(purchaseOrderId));
            mapList.add(dataMap);
        }
        return mapList;
    }

    //endregion

    /**
     * 清理临时数据
     */
    private void clearTempData(){
        // Called after every success, failure and cancel of a purchase; the local order record is
        // not touched here.
        m_CurrentSerialId = null;
        m_CurrentProductId = null;
        m_CurrentProductAmount = null;
        m_WarriorPayCallback = null;
    }

    // region 点

    /**
     * 购买 数据 点
     */
    private void event2Appsflyer() {
        // 计算 收益（当前金额 * 收益系数 ）
        float payCount = Float.parseFloat(m_CurrentProductAmount) * m_RevenueCoefficient;
        Map<String, Object> params = new HashMap<>();
        // Revenue is the charged amount scaled by m_RevenueCoefficient (0.7), so amount "10" gives
        // 7.0; the currency is fixed at USD.
        params.put("af_revenue", payCount);
        params.put("af_currency", "USD");
        params.put("af_quantity", 1);
        params.put("af_content_id", m_CurrentProductId);
        AppsFlyerLib.getInstance().logEvent(m_Activity, "af_purchase", params);
    }

    /**
     * 内购数据 点
     *
     * @param state 状态值
     */
    private void event2WarriorAnalytics(int state) {
        // 计算 收益（当前金额 * 收益系数 ）
        float payCount = Float.parseFloat(m_CurrentProductAmount) * m_RevenueCoefficient;
        Map<String, Object> params = new HashMap<>();
        params.put("product_id", m_CurrentProductId);
        // price carries the scaled revenue, not the raw amount, so "10" is logged as 7.0; state
        // marks the step, from 1 (started) through 4 (consumed).
        params.put("price", payCount);
        params.put("state", state);
        WarriorAnalytics.getInstance().event("purchase", params);
    }

    /**
     * 购买 数据 点
     */
    private void event2BI() {
        // 计算 收益（当前金额 * 收益系数 ）
        float payCount = Float.parseFloat(m_CurrentProductAmount) * m_RevenueCoefficient;
        Map<String, Object> params = new HashMap<>();
        params.put("currency", "USD");
        params.put("productId", m_CurrentProductId);
        // The key imei carries the order's serial id here.
        params.put("imei", m_CurrentSerialId);
        // Going through Float.toString gives the double the float's shortest decimal form.
        // Widening directly would keep binary noise; for example, 0.7f becomes 0.699999988079071
        // as a double.
        params.put("revenue", Double.parseDouble(Float.toString(payCount)));
        params.put("createRoleTime", WarriorGameInfo.getInstance().getCreateRoleTimeStamp());
        try {
            // Any exception while reading the advertising id becomes an empty deviceId, so the
            // event is still sent.
            params.put("deviceId", AdvertisingIdClient.getAdvertisingIdInfo(m_Activity).getId());
        }catch (Exception e){
            params.put("deviceId", "");
        }

        WarriorBI.getInstance().event(WarriorEventType.Purchase, params);
    }

    //endregion
}
