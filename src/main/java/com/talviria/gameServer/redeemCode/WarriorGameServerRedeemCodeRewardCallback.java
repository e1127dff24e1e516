package com.talviria.gameServer.redeemCode;

/**
 * onSuccess receives the award data, a JSON array of [id, num]. onFailed receives the error code.
 */
public interface WarriorGameServerRedeemCodeRewardCallback {
    void onSuccess(String data);
    void onFailed(String errorCode);
}
