/*
 * Redeems a code with the game server in two HTTPS steps. useRedeemCode stores the code and
 * callback, and a first POST fetches the reward data. Only when that reply carries errorCode "200"
 * does a second POST consume the code, and that outcome goes to the stored callback. Both POSTs
 * are queued as Handlers on HttpThread, and httpPOST and requestCallback run inside those Handler
 * actions. The singleton holds the current code, callback and reward data between the two steps,
 * so a second useRedeemCode before the first finishes overwrites them.
 */
package com.talviria.gameServer.redeemCode;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerRedeemCode {
    private static final String TAG = "WarriorRedeemCode";

    private static WarriorGameServerRedeemCode m_Inst = null;
    /**
     * Callback of the redemption in progress; cleared after the final outcome of either step is
     * delivered.
     */
    private WarriorGameServerRedeemCodeRewardCallback m_UseCallback = null;
    /**
     * Kept so the second step can consume the same code after the first step's response arrives.
     */
    private String m_CurCode = "";
    /**
     * Reward payload from the first response; it is held until the consume step succeeds, then
     * handed to onSuccess and reset to "".
     */
    private String m_AwardData = "";
    public static WarriorGameServerRedeemCode getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorGameServerRedeemCode();
        }

        return m_Inst;
    }

    /**
     * Tells requestCallback which of the two steps a response belongs to.
     */
    private enum RequestType {
        RedeemCodeReward,
        CostRedeemCode
    }

    /**
     * First step: asks the server what the code rewards, without consuming it.
     */
    private void requestRedeemCodeReward(String code){

        // The login check runs on the caller's thread before anything is queued, so a logged-out
        // user gets "1000" at once with no network call.
        if (!isCanRequest()) {
            m_UseCallback.onFailed("1000");
            return;
        }

        HttpThread.getInstance().addHandler(new Handler() {

            @Override
            public void action() {
                // The body is a JSON object with the single key code, e.g. {"code":"ABC123"}.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("code", code);
                String message = JSON.toJSONString(paramMap);
                String url = WarriorGameServer.getInstance().getRedeemCodeRewardUrl();
                httpPOST(url, message, RequestType.RedeemCodeReward);
            }
        });
    }

    /**
     * Second step; it is called only from requestCallback after the first step succeeded. It
     * checks login again, so a failure here ends the redemption with "1000" even though reward
     * data was fetched.
     */
    private void costRedeemCode(String code){
        if (!isCanRequest()) {
            m_UseCallback.onFailed("1000");
            return;
        }

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("code", code);
                String message = JSON.toJSONString(paramMap);
                String url = WarriorGameServer.getInstance().getCostRedeemCodeUrl();
                httpPOST(url, message, RequestType.CostRedeemCode);
            }
        });
    }

    /**
     * Returns false only when the login singleton reports no session; the error is logged only in
     * debug mode.
     */
    private boolean isCanRequest() {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer not login in");
            }
            return false;
        }
        return true;
    }

    /**
     * Sends a JSON body and reads the whole response. result is the body on HTTP 200, the status
     * code as text otherwise (e.g. "404"), or "0" on any exception. isSuccess is true only for
     * 200, and requestCallback is called in every case, including after an exception.
     */
    private void httpPOST(String urlStr, String message, RequestType type) {
        boolean isSuccess = false;
        String result = "0";
        HttpsURLConnection urlConn = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpsURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            // App id, name and channel come from game config, and the session token comes from the
            // login singleton, so the server can tie the request to the logged-in user.
            urlConn.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            urlConn.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            urlConn.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            urlConn.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            urlConn.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
            OutputStream out = urlConn.getOutputStream();
            out.write(message.getBytes());
            out.close();
            //使用POST的方式进行请求数据
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer str_result = new StringBuffer();

                String line;
                // readLine drops line breaks, so a multi-line body is joined into one string; this
                // is harmless for JSON.
                while ((line = br.readLine()) != null) {
                    str_result.append(line);
                }
                br.close();

                result = str_result.toString();
                isSuccess = true;
            } else {
                result = Integer.toString(urlConn.getResponseCode());
                Log.d(TAG, "httpPOST 访问URL失败 code：" + result);
            }
        } catch (Exception exp) {
            Log.d(TAG, "httpPOST 访问URL失败：" + exp.getMessage());
            result = "0";
            isSuccess = false;
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        //请求结果回调通知
        requestCallback(isSuccess, result, type);
    }

    /**
     * Turns a transport result into the next step or a callback. HTTP success alone is not enough:
     * each step applies its own rule to the JSON body.
     */
    private void requestCallback(boolean isSuccess, String result, RequestType type){
        // Stays "1001" when the body cannot be parsed or lacks the expected fields.
        String errorCode = "1001";//发生了未知错误
        switch (type) {
            case RedeemCodeReward:
                if(WarriorGame.getInstance().getDebugMode()){
                    Log.d(TAG, "获取兑换码奖励! isSuccess： " + isSuccess + "  result:" + result);
                }

                if(isSuccess){
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        // Success here means the JSON errorCode equals "200", e.g.
                        // {"errorCode":"200","data":"..."} stores data. A missing errorCode yields
                        // null from getString, so equals throws and the catch reports "1001".
                        if(jsonObject.getString("errorCode").equals("200")){
                            m_AwardData = jsonObject.getString("data");
                            isSuccess = true;
                        }
                        else{
                            if(WarriorGame.getInstance().getDebugMode()){
                                Log.d(TAG, "获取兑换码!errorCode! isSuccess： " + isSuccess + "  result:" + result);
                            }
                            errorCode = jsonObject.getString("errorCode");
                            isSuccess = false;
                        }
                    }
                    catch (Exception e)
                    {
                        if(WarriorGame.getInstance().getDebugMode()){
                            Log.d(TAG, "获取兑换码!解析json数据失败! isSuccess： false  result:" + result);
                        }
                        isSuccess = false;
                    }
                }
                else {
                    errorCode = "1002"; //通讯失败
                }

                // On success the callback and reward data are kept and the consume request is
                // queued. On failure everything is reset here, because no second step will follow.
                if(isSuccess){
                    costRedeemCode(m_CurCode);
                }
                else {
                    m_UseCallback.onFailed(errorCode);
                    m_UseCallback = null;
                    m_CurCode = null;
                }
                break;
            case CostRedeemCode:
                if(WarriorGame.getInstance().getDebugMode()){
                    Log.d(TAG, "消耗兑换码! isSuccess： " + isSuccess + "  result:" + result);
                }
                if(isSuccess){
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);

                        // This step judges success by data.state being nonzero, not by errorCode.
                        // A missing data object or state throws inside the try, which gives
                        // "1001". state 0 fails with the body's errorCode.
                        int state = jsonObject.getJSONObject("data").getInteger("state");
                        if(state != 0){
                            isSuccess = true;
                        }
                        else{
                            errorCode = jsonObject.getString("errorCode");
                            isSuccess = false;
                        }
                    }
                    catch (Exception e)
                    {
                        if(WarriorGame.getInstance().getDebugMode()){
                            Log.d(TAG, "获取兑换码! isSuccess： false  result:" + result + "解析json数据失败!");
                        }
                        isSuccess = false;
                    }
                }
                else {
                    errorCode = "1002"; //通讯失败
                }

                if(isSuccess){
                    m_UseCallback.onSuccess(m_AwardData);
                }
                else {
                    m_UseCallback.onFailed(errorCode);
                }

                // Reset after either outcome so the next redemption starts clean.
                m_UseCallback = null;
                m_AwardData = "";
                m_CurCode = "";
                break;
            default:
                break;
        }
    }

    //使用兑换码
    public void useRedeemCode(String code, WarriorGameServerRedeemCodeRewardCallback callback){
        m_CurCode = code;
        m_UseCallback = callback;
        requestRedeemCodeReward(code);
    }

}
