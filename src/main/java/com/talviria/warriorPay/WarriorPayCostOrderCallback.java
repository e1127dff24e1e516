package com.talviria.warriorPay;

/**
 * 消耗订单 回调函数
 */
public interface WarriorPayCostOrderCallback {

    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败
     *
     * @param msg 失败原因
     */
    void onFailed(String msg);

}
