/*
 * Wraps the Google Play Billing client in one lazily created instance that connects, loads in-app
 * product details and runs purchases. init binds an activity and starts the service connection;
 * pullProductInfoList caches product details once setup has succeeded; pay looks a product up in
 * that cache and launches the billing flow. Purchase results come back through the listener built
 * in connectGooglePay, which passes each purchase to handlePurchase. handlePurchase consumes a
 * purchased, unacknowledged item and reports to the pending purchase callback, which is cleared
 * after a normal success or failure report. Callers must run init, wait for setup to finish, and
 * pull products before pay can find anything.
 */
package com.talviria.gameServer.purchase.googlePay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.talviria.core.WarriorGame;

import java.util.ArrayList;
import java.util.List;

public class WarriorGooglePay {

    private static final String TAG = "WarriorGooglePay";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static WarriorGooglePay m_Inst;
    private boolean m_IsInited = false;
    private boolean m_IsDebug = false;
    /**
     * Set true only when setup finishes with OK and set false on disconnect; pullProductInfoList
     * refuses to query while it is false.
     */
    private boolean m_IsClientConnected = false;

    private Activity m_BindActivity;
    private BillingClient m_BillingClient;
    private BillingClientStateListener m_BillingClientStateListener;

    /**
     * Product details from the last successful pull; while non-null, later pulls are refused with
     * "902", so the list is fetched once per instance.
     */
    private List<ProductDetails> m_ProductList = null;
    /**
     * Product ids from the latest pullProductInfoList call, kept so getProductInfo can start the
     * pull again when the cache is empty.
     */
    private List<String> m_CacheNeedPullProductList = null;
    /**
     * Only one pending callback of each kind exists; a new request overwrites the earlier one, and
     * it is set to null after reporting.
     */
    private WarriorGooglePayProductListCallback m_PullProductCallback = null;
    private WarriorGooglePayPurchaseCallback m_PurchaseCallback = null;

    public static WarriorGooglePay getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGooglePay();
        }
        return m_Inst;
    }

    /**
     * Only the first call takes effect, so the bound activity and billing client are never
     * replaced by later calls.
     */
    public void init(Activity activity) {
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }
        m_IsInited = true;
        m_BindActivity = activity;
        connectGooglePay();
    }

    private void connectGooglePay() {
        //购买结果回调
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Log.d(TAG, "onPurchasesUpdated code = " + billingResult.getResponseCode() + ", msg = " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    queryPurchases();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    purchaseCancel();
                }else {
                    Log.e(TAG, "onPurchasesUpdated error, msg=" + billingResult.getDebugMessage());
                    purchaseFail(String.valueOf(billingResult.getResponseCode()));
                    // After an unexpected error the connection is restarted only if the client is
                    // known to be disconnected.
                    if (!m_IsClientConnected) {
                        m_BillingClient.startConnection(m_BillingClientStateListener);
                    }
                }
            }
        };

        // enablePendingPurchases lets pending purchases reach the listener, where handlePurchase
        // reports them as "1007".
        m_BillingClient = BillingClient.newBuilder(m_BindActivity)
                .setListener(listener)
                .enablePendingPurchases()
                .build();

        // A non-OK setup result leaves the connected flag false, and a disconnect does not
        // reconnect by itself; only the error branch of the purchase listener restarts the
        // connection.
        m_BillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "google链接断开");
                m_IsClientConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished : " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    m_IsClientConnected = true;
                }
            }
        };

        m_BillingClient.startConnection(m_BillingClientStateListener);
    }


    /**
     * Fetches the in-app purchases the account currently owns and runs each through
     * handlePurchase; an empty list is treated as a failure, so OK with no purchases reports "0".
     */
    private void queryPurchases() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        m_BillingClient.queryPurchasesAsync(queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        } else {
                            Log.e(TAG, "onQueryPurchasesResponse failed, code=" + billingResult.getResponseCode());
                            purchaseFail(String.valueOf(billingResult.getResponseCode()));
                        }
                    }
                });
    }

    /**
     * 购买成功后最终处理
     */
    private void handlePurchase(Purchase purchase) {
        // Purchased and unacknowledged gives success; purchased but acknowledged gives "1006",
        // pending gives "1007", and any other state gives "1008".
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Consumption is asynchronous, so success is reported at once, without waiting for
                // the consume response, whose result is only logged.
                consumeOrder(purchase);
                purchaseSuccess(purchase);
            } else {
                purchaseFail("1006");
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            purchaseFail("1007");
        } else {
            purchaseFail("1008");
        }
    }

    /**
     * If onSuccess throws, the message is logged and the same callback receives onFailed("1"); on
     * that path the callback is not cleared.
     */
    private void purchaseSuccess(Purchase purchase) {
        try {
            if (m_PurchaseCallback != null) {
                m_PurchaseCallback.onSuccess(purchase);
                m_PurchaseCallback = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (m_PurchaseCallback != null) {
                m_PurchaseCallback.onFailed("1");
            }
        }
    }

    private void purchaseFail(String failCode) {
        if (m_PurchaseCallback != null) {
            m_PurchaseCallback.onFailed(failCode);
            m_PurchaseCallback = null;
        }
    }

    /**
     * Cancellation goes through onFailed with code "1", since the callback interface has no
     * separate cancel method.
     */
    private void purchaseCancel() {
        if (m_PurchaseCallback != null) {
            m_PurchaseCallback.onFailed("1");
            m_PurchaseCallback = null;
        }
    }


    /**
     * Consuming the purchase token lets the same in-app product be bought again; the outcome is
     * only logged and not reported to any callback.
     */
    private void consumeOrder(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consume order is success");
                } else {
                    Log.d(TAG, "consume order is failed, detail -> code:" + billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Searches the cache linearly by id and returns null when the id is absent. When the cache is
     * null or empty, it starts a new pull with the remembered ids and no callback, yet still
     * returns null, so the current pay fails with "1005" and a later pay may succeed after the
     * pull completes.
     */
    private ProductDetails getProductInfo(String productId) {
        if (m_ProductList != null && m_ProductList.size() > 0) {
            for (int i = 0; i < m_ProductList.size(); i++) {
                ProductDetails productDetails = m_ProductList.get(i);
                if (productId.equals(productDetails.getProductId())) {
                    return productDetails;
                }
            }
        }else {
           if (m_CacheNeedPullProductList != null){
               pullProductInfoList(m_CacheNeedPullProductList,null);
           }
        }
        return null;
    }


    /**
     * 拉取GooglePay后台配置的商品list
     */
    public void pullProductInfoList(List<String> productIDList, WarriorGooglePayProductListCallback privateCallback) {
        // Stored before the checks, so even a refused request replaces the ids that getProductInfo
        // retries with.
        m_CacheNeedPullProductList = productIDList;
        m_PullProductCallback = privateCallback;
        // Before setup succeeds, the pull stops and reports "901".
        if (!m_IsClientConnected) {
            Log.d(TAG, "客户端还未与google商店建立好连接");
            if (m_PullProductCallback != null){
                m_PullProductCallback.onFailed("901");
            }
            m_PullProductCallback = null;
            return;
        }

        // Once a list is cached, any later pull reports "902" rather than the products, even
        // though they are available.
        if (m_ProductList != null){
            Log.d(TAG, "商品已经拉取过了，无需重复拉取");
            if (m_PullProductCallback != null){
                m_PullProductCallback.onFailed("902");
            }
            m_PullProductCallback = null;
            return;
        }


        // Every id is queried as an in-app product, so subscription ids are not requested here.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (int i = 0; i < productIDList.size(); i++) {
            productList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(productIDList.get(i))
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        m_BillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.d(TAG, String.valueOf(productDetailsList));
                        }
                        // An OK response with an empty list is also stored; because the cache is
                        // then non-null, later pulls stop at the "902" check.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            m_ProductList = productDetailsList;
                            if (m_PullProductCallback != null) {
                                m_PullProductCallback.onSuccess(m_ProductList);
                            }
                        } else {
                            if (m_PullProductCallback != null) {
                                m_PullProductCallback.onFailed(String.valueOf(billingResult.getResponseCode()));
                            }
                            Log.e(TAG, "未拉取到任何商品," + billingResult.getDebugMessage());
                        }
                        // Cleared in both branches so the callback hears about this response once.
                        m_PullProductCallback = null;
                    }
                }
        );
    }


    //发起支付
    public void pay(String productId, String pricePointId, String correlationId, WarriorGooglePayPurchaseCallback privateCallback) {
        ProductDetails productDetails = getProductInfo(productId);
        if (productDetails != null) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
            // Set only after the product is found, replacing any earlier pending purchase
            // callback; the not-found branch calls privateCallback directly.
            m_PurchaseCallback = privateCallback;
            // correlationId goes in the account id field and pricePointId in the profile id field;
            // Play returns both with the purchase's account identifiers, so an order can be
            // matched later.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(correlationId)
                    .setObfuscatedProfileId(pricePointId)
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            // The launch result is only logged; the purchase outcome reaches the callback through
            // the purchases-updated listener.
            BillingResult billingResult = m_BillingClient.launchBillingFlow(m_BindActivity, billingFlowParams);
            Log.d(TAG, "pay responseCode : " + billingResult.getResponseCode());
        } else {
            Log.e(TAG, "不存在的商品");
            privateCallback.onFailed("1005");
        }
    }

}
