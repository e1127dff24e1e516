/*
 * Receives createOrder's outcome: the server's serialId on success, or a string error code.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCreateOrderCallback {
    void onSuccess(String orderId);
    void onFailed(String errorCode);
}
