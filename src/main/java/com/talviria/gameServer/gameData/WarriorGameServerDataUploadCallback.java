/*
 * Reports an upload's outcome: success, or failure with its error code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataUploadCallback {
    void onSuccess();
    void onFailed(String errorCode);
}
