/*
 * Redeems a code through the WarriorGameServerRedeemCode singleton and reports the result to the
 * CWarriorServerSDK object in Unity. On success the reward text is parsed as a JSON array, rebuilt
 * as a list of string pairs and serialized again before it is sent. On failure the error message
 * is logged and Unity receives an empty payload.
 */
package com.sdk.warriorServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayerActivity;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCode;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCodeRewardCallback;

import java.util.ArrayList;
import java.util.List;

public class RedeemCodeBridge {

    private static final String TAG = "RedeemCodeBridge";

    // 兑换码领取奖励
    public static void requestRedeemCodeReward(String message) {
        WarriorGameServerRedeemCode.getInstance().useRedeemCode(message, new WarriorGameServerRedeemCodeRewardCallback() {
            @Override
            public void onSuccess(String data) {
                // data 解析
                List<List<String>> list = new ArrayList<>();

                // Expects an array of arrays and keeps only the first two elements of each, read
                // as strings; for example [[101,5],[202,1]] is sent on as
                // [["101","5"],["202","1"]].
                JSONArray jsonArray = JSONObject.parseArray(data);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONArray entry = jsonArray.getJSONArray(i);
                    String id = entry.getString(0);
                    String num = entry.getString(1);

                    List<String> pair = new ArrayList<>();
                    pair.add(id);
                    pair.add(num);
                    list.add(pair);
                }
                Log.e(TAG, "requestRedeemCodeReward onSuccess: " + JSON.toJSONString(list));
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "CodeAwardSuccess", JSON.toJSONString(list));
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "requestRedeemCodeReward onFailed: " + errorMessage);
                UnityPlayerActivity.CallToUnity("CWarriorServerSDK", "CodeAwardFail", "");


            }
        });

    }


}
