package com.talviria.gameServer.login.thirdPartyLogin;

/**
 * onSuccess receives the login result. onFailed receives the error code.
 */
public interface WarriorLoginCallBack<T> {
    void onSuccess(T result);
    void onFailed(String error);
}
