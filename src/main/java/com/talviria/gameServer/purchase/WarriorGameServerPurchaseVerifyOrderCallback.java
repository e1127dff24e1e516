package com.talviria.gameServer.purchase;

/**
 * Reports the result of verifyOrder. onFailed receives the error code.
 */
public interface WarriorGameServerPurchaseVerifyOrderCallback {
    void onSuccess();
    void onFailed(String errorCode);
}
