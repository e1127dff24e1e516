package com.talviria.warriorPay;

/**
 * 内购 回调函数
 */
public interface WarriorPayCallback {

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

    /**
     * 取消
     */
    void onCancel();

}
