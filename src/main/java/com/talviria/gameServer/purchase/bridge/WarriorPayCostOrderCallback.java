/*
 * Reports the result of consuming an order through WarriorPay.replenishOrder.
 */
package com.talviria.gameServer.purchase.bridge;

public interface WarriorPayCostOrderCallback {
    void onSuccess();

    void onFailed(String code);
}
