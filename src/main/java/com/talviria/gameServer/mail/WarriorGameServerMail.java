/*
 * Talks to the game server's mail endpoints: it fetches the mail list for the device's country
 * code and sets a mail's state to 1. Both calls first require the server login and fail with a
 * not-logged-in message otherwise. They then send the login headers through WarriorHttpTools and
 * turn the reply, or any transport failure, into the caller's callback. Failures always reach the
 * caller as message strings.
 */
package com.talviria.gameServer.mail;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorUtil;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorGameServerMail {
    private static WarriorGameServerMail m_Inst = null;
    private static final String TAG = "WarriorGameServerMail";

    private boolean m_IsInited = false;

    public static WarriorGameServerMail getInstance()
    {
        if(m_Inst == null){
            m_Inst = new WarriorGameServerMail();
        }
        return m_Inst;
    }

    public void requestMailList(final WarriorGSRequestMailCallback callback){
        // Without server login nothing is sent, and the callback gets the "not logged in" text at
        // once.
        if(!WarriorGameServerLogin.getInstance().isLoginIn()){
            Log.e(TAG, "requestMailList : 还未登录");
            callback.onFailed("未登录");
            return;
        }
        String countryCode = WarriorUtil.GetCountryCode();
        Log.e(TAG, "请求邮件列表 -> " + countryCode);

        // The country code from WarriorUtil is appended as a query parameter.
        String url = WarriorGameServer.getInstance().getRequestMailListUrl() + "?countryCode=" + countryCode;
        WarriorHttpTools.doHttpGet(url, WarriorGameServer.getInstance().getHeaders(true) , new WarriorHttpCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject resultObj = JSON.parseObject(result);
                // The reply's data field is a JSON array, which is parsed directly into a list of
                // mail info objects.
                List<WarriorGameServerMailInfo> infos = JSON.parseArray(resultObj.getString("data"), WarriorGameServerMailInfo.class);
                callback.onSuccess(infos);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // HTTP errors and thrown exceptions both reach the caller only as their message;
                // the numeric code is dropped.
                callback.onFailed(msg);
            }

            @Override
            public void onThrow(String msg) {
                callback.onFailed(msg);
            }
        });
    }

    public void changeMailState(String mailId, final WarriorGSChangeMailStateCallback callback){
        if(!WarriorGameServerLogin.getInstance().isLoginIn()){
            Log.e(TAG, "changeMailState : 还未登录");
            callback.onFailed("未登录");
            return;
        }

        String url = WarriorGameServer.getInstance().getChangeMailStateUrl();
        Map<String, Object> param = new HashMap<>();
        param.put("mailId", mailId);
        param.put("userId", WarriorGameServerLogin.getInstance().getUserId());
        // State 1 is the only value this method sends.
        param.put("state", 1);

        WarriorHttpTools.doHttpPost(url, JSON.toJSONString(param), WarriorGameServer.getInstance().getHeaders(true) , new WarriorHttpCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject resultObj = JSON.parseObject(result);
                String errorCode = resultObj.getString("errorCode");
                JSONObject data = resultObj.getJSONObject("data");
                int state = data.getInteger("state");
                // Success is judged by the state echoed in data, not by errorCode. For any other
                // state, errorCode 401 maps to "mail id does not exist", 402 to "mail state cannot
                // be rolled back", and anything else to "unknown error".
                if(state==1){
                    callback.onSuccess();
                }else{
                    if(errorCode.equals("401"))
                        callback.onFailed("邮件id不存在");
                    else if(errorCode.equals("402"))
                        callback.onFailed("邮件状态无法回退");
                    else
                        callback.onFailed("未知错误");
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                callback.onFailed(msg);
            }

            @Override
            public void onThrow(String msg) {
                callback.onFailed(msg);
            }
        });
    }
}
