package com.talviria.gameServer.purchase.bridge;

import java.util.List;
import java.util.Map;

/**
 * 补充支付订单 回调函数
 */
public interface WarriorPayReplenishOrderCallback {

    /**
     * 成功
     *
     * @param productList 未消耗的 订单商品列表
     * <p>
     * key：serialId
     * value：订单号
     * <p>
     * key：productId
     * <p>
     * value：商品id
     */
    void onSuccess(List<Map<String, String>> productList);

    /**
     * 失败
     *
     * @param msg 失败原因
     */
    void onFailed(String msg);


}
