/*
 * Reports a delete's outcome: success, or failure with its error code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataDeleteCallback {
    void onSuccess();
    void onFailed(String errorCode);
}
