/*
 * Static entry points that forward game-data calls to the WarriorGameServerData singleton and
 * report each outcome back to Unity through UnityPlayerActivity.CallToUnity, always to the
 * CWarriorServerSDK object. Each method returns at once, and the result arrives later in an
 * anonymous callback that picks a success or fail method name. Only a successful request carries a
 * payload. Every failure sends an empty string, so the server's error message never reaches the
 * Unity side.
 */
package com.sdk.warriorServer;

import com.unity3d.player.UnityPlayerActivity;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataDeleteCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataRequestCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataUploadCallback;

public class GameDataBridge {

    public static void UploadData(String jsonData) {
        WarriorGameServerData.getInstance().uploadGameData(jsonData, new WarriorGameServerDataUploadCallback() {
            @Override
            public void onSuccess() {
                // Upload results carry no data, so Unity only learns which of the two outcomes
                // happened.
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "UploadDataSuccess", "");
            }

            @Override
            public void onFailed(String errorMessage) {
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "UploadDataFail", "");
            }
        });

    }

    // 请求用户的数据
    public static void RequestData() {
        WarriorGameServerData.getInstance().requestGameData(new WarriorGameServerDataRequestCallback() {
            @Override
            public void onSuccess(String jsonData) {
                // The JSON text from the server is passed through unchanged as the message
                // payload.
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "GameDataSuccess", jsonData);
            }

            @Override
            public void onFailed(String errorMessage) {
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "GameDataFail", "");
            }
        });
    }

    // 删除用户的全部数据,数据都将被删除
    public static void DeleteData() {
        WarriorGameServerData.getInstance().deleteGameData(new WarriorGameServerDataDeleteCallback() {
            @Override
            public void onSuccess() {
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "DeleteDataSuccess", "");
            }

            @Override
            public void onFailed(String errorMessage) {
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "DeleteDataFail", "");
            }
        });

    }

}
