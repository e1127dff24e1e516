/*
 * Carries a game-server login outcome: an error code, or user id and login time.
 */
package com.talviria.gameServer.login;

public interface WarriorGameServerLoginCallback {
    void onFailed(String error);
    void onSuccess(String userId, String loginTime);
}
