/*
 * Reports whether a purchase started by WarriorPay.pay finished, or its failure code.
 */
package com.talviria.gameServer.purchase.bridge;

public interface WarriorPayCallback {
    void onSuccess();

    void onFailed(String code);
}
