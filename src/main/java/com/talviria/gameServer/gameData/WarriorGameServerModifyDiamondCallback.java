/*
 * Reports a diamond change: success, or failure with its error code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerModifyDiamondCallback {
    void onSuccess();
    void onFailed(String errorCode);
}
