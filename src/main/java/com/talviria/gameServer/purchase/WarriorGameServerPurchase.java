/*
 * Sends the game's in-app purchase steps to the game server: creating, verifying and consuming an
 * order, and fetching orders to replenish. Each public method checks login, stores its callback in
 * a per-type field and queues a job on HttpThread. That job posts JSON over HTTPS with app and
 * token headers. requestCallback then parses the reply according to its RequestType and calls the
 * stored callback. Failures arrive as string error codes, taken either from the server's errorCode
 * field or from fixed local codes.
 */
package com.talviria.gameServer.purchase;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerPurchase {
    private static WarriorGameServerPurchase m_Inst = null;

    public static WarriorGameServerPurchase getInstance() {
        if(m_Inst == null){
            m_Inst = new WarriorGameServerPurchase();
        }
        return m_Inst;
    }

    private static final String TAG = "WarriorGSPurchase";

    /**
     * There is one pending callback per request type, and each field keeps only the latest
     * request's callback. A reply goes to whatever callback is stored when it arrives.
     */
    private WarriorGameServerPurchaseCreateOrderCallback m_CreateOrderCallback;
    private WarriorGameServerPurchaseVerifyOrderCallback m_VerifyOrderCallback;
    private WarriorGameServerPurchaseCostOrderCallback m_CostOrderCallback;
    private WarriorGameServerPurchaseReplenishOrderCallback m_ReplenishOrderCallback;

    /**
     * userId and afId are written into the caller's own map before it is serialized, so the map is
     * changed on return.
     */
    public void createOrder(Map<String,Object> mapData,WarriorGameServerPurchaseCreateOrderCallback cb){
        // When not logged in, 1000 is reported at once, nothing is sent, and the stored callback
        // is left untouched.
        if(!isCanRequest()){
            cb.onFailed("1000");
            return;
        }
        mapData.put("userId", WarriorGameServerLogin.getInstance().getUserId());
        mapData.put("afId", WarriorGameServer.getInstance().getAppsFlyerId());
        m_CreateOrderCallback = cb;
        startUpThread(WarriorGameServer.getInstance().getCreateOrderUrl(), JSON.toJSONString(mapData), RequestType.CreateOrder);
    }

    public void verifyOrder(Map<String,Object> mapData, WarriorGameServerPurchaseVerifyOrderCallback cb){
        if(!isCanRequest()){
            cb.onFailed("1000");
            return;
        }
        m_VerifyOrderCallback = cb;
        startUpThread(WarriorGameServer.getInstance().getVerifyOrderUrl(), JSON.toJSONString(mapData), RequestType.VerifyOrder);
    }

    public void costOrder(Map<String,Object> mapData, WarriorGameServerPurchaseCostOrderCallback cb){
        if(!isCanRequest()){
            cb.onFailed("1000");
            return;
        }
        m_CostOrderCallback = cb;
        startUpThread(WarriorGameServer.getInstance().getCostOrderUrl(), JSON.toJSONString(mapData), RequestType.CostOrder);
    }

    public void replenishOrder(WarriorGameServerPurchaseReplenishOrderCallback cb){
        if(!isCanRequest()){
            cb.onFailed("1000");
            return;
        }
        m_ReplenishOrderCallback = cb;
        // Replenish posts an empty body, so only the headers set in httpPOST travel with it.
        startUpThread(WarriorGameServer.getInstance().getReplenishOrderUrl(), "", RequestType.ReplenishOrder);
    }

    private boolean isCanRequest(){
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            if(WarriorGame.getInstance().getDebugMode())
                Log.e(TAG, "WarriorGameServer not login in");
            return false;
        }
        return true;
    }

    /**
     * Queues the request as a Handler on HttpThread. httpPOST and the callback then run on
     * whatever thread runs that handler, not on the caller's thread.
     */
    private void startUpThread(final String url , final String mapDataJson,final RequestType type) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                httpPOST(url,mapDataJson,type);
            }
        });
    }

    /**
     * Performs a blocking HTTPS POST and always ends in requestCallback. isSuccess is true only
     * for HTTP 200, and result holds the body, the error body or the exception message.
     */
    private void httpPOST(String url,String sendMsg,RequestType type) {
        boolean isSuccess = false;
        String result = "";
        URL restURL;
        HttpsURLConnection conn;

        if(WarriorGame.getInstance().getDebugMode()){
            Log.e(TAG, "httpPOST url:"+url);
            Log.e(TAG, "httpPOST sendMsg:"+sendMsg);
        }

        try {
            restURL = new URL(url);
            // An http URL fails this cast; the ClassCastException is caught below and reported as
            // a failure.
            conn = (HttpsURLConnection) restURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10*1000);//设置连接服务器超时时间为10秒
            conn.setReadTimeout(10*1000);//设置读取数据超时时间为10秒
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // App id, name and channel come from the game config, the version from
            // WarriorGameServer, and the token from the current server login.
            conn.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            conn.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            conn.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            conn.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            conn.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
            OutputStream os = conn.getOutputStream();//获取输出流
            // getBytes uses the platform default charset, which on Android is UTF-8.
            os.write(sendMsg.getBytes());
            // getResponseCode sends the request and waits for the status, bounded by the 10-second
            // timeouts above.
            int responseCode = conn.getResponseCode();
            if(responseCode == HttpsURLConnection.HTTP_OK){
                InputStream is = conn.getInputStream();//获取输入流
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                StringBuffer sb = new StringBuffer();
                String temp ="";
                while((temp=reader.readLine())!=null){
                    sb.append(temp);
                }
                result = sb.toString();
                isSuccess = true;
            }else{
                // For any non-200 code the error body is read and logged, and isSuccess stays
                // false.
                InputStream ein = conn.getErrorStream();//获取错误流
                BufferedReader reader = new BufferedReader(new InputStreamReader(ein,"UTF-8"));
                StringBuffer sb = new StringBuffer();
                String temp ="";
                while((temp=reader.readLine())!=null){
                    sb.append(temp);
                }
                result = sb.toString();
                Log.d(TAG, "httpPOST 2 访问URL失败："+result);
            }
        } catch (Exception e) {
            // Any exception, timeouts included, leaves isSuccess false and puts the message in
            // result.
            result = e.getMessage();
            Log.d(TAG, "httpPOST 访问URL失败："+result);
        }
        requestCallback(isSuccess,result,type);
    }

    private void requestCallback(boolean isSuccess,String result,RequestType type){
        switch (type){
            case CreateOrder:
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "创建订单! isSuccess： " + isSuccess + "  result:" + result);
                if(isSuccess){
                    JSONObject resultObj = JSONObject.parseObject(result);
                    String status = resultObj.getString("status");
                    // Creation succeeds only when the body's status is "200"; the serialId from
                    // data is then passed on as the order id.
                    if(status.equals("200")){
                        JSONObject data = resultObj.getJSONObject("data");
                        String serialId = data.getString("serialId");
                        m_CreateOrderCallback.onSuccess(serialId);
                        // Callbacks are cleared only after success; on failure they stay stored.
                        m_CreateOrderCallback = null;
                    }else{
                        String errCode = resultObj.getString("errorCode");
                        m_CreateOrderCallback.onFailed(errCode);
                    }
                }else{
                    Log.e(TAG, result);
                    // A transport failure reports 1002, while a server refusal passes the body's
                    // errorCode.
                    m_CreateOrderCallback.onFailed("1002");
                }
                break;
            case VerifyOrder:
                // 1010 remains the code when the reply cannot be parsed. A state other than 1
                // replaces it with the body's errorCode, and a transport failure replaces it with
                // 1003. For example, {"data":{"state":2},"errorCode":"E1"} fails with "E1".
                String m_errCode = "1010";
                if(isSuccess){
                    try {
                        JSONObject resultObj = JSONObject.parseObject(result);
                        JSONObject data = resultObj.getJSONObject("data");
                        int state = data.getInteger("state");
                        if(state!=1){
                            m_errCode = resultObj.getString("errorCode");
                            isSuccess = false;
                        }
                    }catch (Exception e){
                        isSuccess = false;
                        if(WarriorGame.getInstance().getDebugMode())
                            Log.d(TAG, "验证订单解析json失败! isSuccess： " + isSuccess + "  result:" + result);
                    }
                }else{
                    m_errCode = "1003";
                }
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "验证! isSuccess： " + isSuccess + "  result:" + result);
                if(isSuccess){
                    m_VerifyOrderCallback.onSuccess();
                    m_VerifyOrderCallback = null;
                }else{
                    m_VerifyOrderCallback.onFailed(m_errCode);
                }
                break;
            case CostOrder:
                // This follows the same scheme as verification and reuses the variable. A parse
                // failure keeps 1010, a state other than 1 uses errorCode, and a transport failure
                // gives 1004.
                m_errCode = "1010";
                if(isSuccess){
                    try {
                        JSONObject resultObj = JSONObject.parseObject(result);
                        JSONObject data = resultObj.getJSONObject("data");
                        int state = data.getInteger("state");
                        if(state!=1){
                            m_errCode = resultObj.getString("errorCode");
                            isSuccess = false;
                        }
                    }catch (Exception e){
                        isSuccess = false;
                    }
                }else{
                    m_errCode = "1004";
                }
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "消耗订单! isSuccess： " + isSuccess + "  result:" + result);
                if(isSuccess){
                    m_CostOrderCallback.onSuccess();
                    m_CostOrderCallback = null;
                }else{
                    m_CostOrderCallback.onFailed(m_errCode);
                }
                break;
            case ReplenishOrder:
                m_errCode = "1010";
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "补单 服务器数据! isSuccess： " + isSuccess + "  result:" + result);

                // Each order object becomes a flat map of strings, with every value stored as its
                // toString text.
                List<Map<String,String>> list = new ArrayList<Map<String,String>>();
                if(isSuccess){
                    try {
                        JSONObject resultObj = JSONObject.parseObject(result);
                        // A reply without data still counts as success and yields an empty list.
                        if(resultObj.containsKey("data")){
                            JSONArray data = resultObj.getJSONArray("data");
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject jsonObject = data.getJSONObject(i);
                                Map<String,String> mapData = new HashMap<>();
                                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                                    mapData.put(entry.getKey(),entry.getValue().toString());
                                }
                                list.add(mapData);
                            }
                        }
                    }catch (Exception e){
                        if(WarriorGame.getInstance().getDebugMode())
                            Log.d(TAG, "补单! 解析json数据失败 isSuccess： " + isSuccess + "  result:" + result);
                    }
                }else{
                    // Only a failed transport makes this step fail, with 1009.
                    m_errCode = "1009";
                }
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "补单 服务器数据加本地数据! isSuccess： " + isSuccess + "  list:" + JSON.toJSONString(list));

                if(isSuccess){
                    m_ReplenishOrderCallback.onSuccess(list);
                    m_ReplenishOrderCallback = null;
                }else{
                    m_ReplenishOrderCallback.onFailed(m_errCode);
                }
                break;
            default:
                if(WarriorGame.getInstance().getDebugMode())
                    Log.d(TAG, "充值模块未知回调类型! isSuccess： " + isSuccess + "  result:" + result);
                break;
        }
    }

    /**
     * Selects how requestCallback parses a reply and which stored callback it calls.
     */
    private enum RequestType{
        CreateOrder,
        VerifyOrder,
        CostOrder,
        ReplenishOrder,
        ;
    }
}
