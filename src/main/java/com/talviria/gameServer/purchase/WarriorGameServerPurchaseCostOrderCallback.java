/*
 * Receives costOrder's outcome: success with no data, or a string error code.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCostOrderCallback {
    void onSuccess();
    void onFailed(String errorCode);
}
