package com.talviria.gameServer.gameData;

/**
 * onSuccess receives the saved game data string.
 */
public interface WarriorGameServerDataRequestCallback {
    void onSuccess(String data);
    void onFailed(String errorCode);
}
