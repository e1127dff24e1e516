package com.talviria.gameServer.purchase;

import java.util.List;
import java.util.Map;

/**
 * onSuccess receives the server's unconsumed orders, each as field name to value. onFailed
 * receives the error code.
 */
public interface WarriorGameServerPurchaseReplenishOrderCallback {
    void onSuccess(List<Map<String, String>> orderList);
    void onFailed(String errorCode);
}
