/*
 * Sends the game's purchase requests to the game server: create an order, verify it, consume it,
 * and fetch orders for replenishment. Each public method first checks that the user is logged in.
 * It then stores its callback in the field for that request type and serializes its data to JSON.
 * Last, it queues an HTTPS POST on HttpThread. httpPOST sends the request with the app and login
 * headers and reads the body. requestCallback then parses that body according to the request type,
 * calls the stored callback once, and clears it.
 */
package com.talviria.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseReplenishOrderCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerPurchaseVerifyOrderCallback;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * warrior游戏服务（充值）类
 */
public class WarriorGameServerPurchase
{
    private static final String TAG="WarriorGSPurchase";
    
    private static WarriorGameServerPurchase m_Inst=null;
    /**
     * Creates the single instance the first time it is called and returns that same object on
     * every later call.
     */
    public static WarriorGameServerPurchase getInstance()
    {
        if (m_Inst==null)
        {
            m_Inst=new WarriorGameServerPurchase();
        }
        return m_Inst;
    }
    


    /**
     * There is one stored callback per request type. A new request of the same type overwrites it
     * before its POST is queued, and requestCallback sets it to null after invoking it.
     */
    private WarriorGameServerPurchaseCreateOrderCallback m_CreateOrderCallback;
    private WarriorGameServerPurchaseVerifyOrderCallback m_VerifyOrderCallback;
    private WarriorGameServerPurchaseCostOrderCallback m_CostOrderCallback;
    private WarriorGameServerPurchaseReplenishOrderCallback m_ReplenishOrderCallback;

    /**
     * 请求创建订单
     * @param callback 创建订单回调
     * @param orderData 订单数据
     */
    public void createOrder(Map<String,Object>orderData ,WarriorGameServerPurchaseCreateOrderCallback callback)
    {
        // When the user is not logged in, the callback fails at once on the calling thread and no
        // request is queued.
        if (!isCanRequest())
        {
            callback.onFailed("WarriorGameServer is not init");
            return;
        }
        // These keys are written into the caller's own map, so the map passed in is changed and
        // any values already under "userId" or "afId" are replaced.
        orderData.put("userId",WarriorGameServerLogin.getInstance().getUserId());
        orderData.put("afId",WarriorGameServer.getInstance().getAppsFlyerId());
        // The callback is stored before the thread is started so that requestCallback finds it
        // when the response arrives.
        m_CreateOrderCallback =callback;
        String orderJsonString= JSON.toJSONString(orderData);
        startUpThread(WarriorGameServer.getInstance().getCreateOrderUrl(), orderJsonString,RequestType.CreateOrder);
    }

    /**
     * 服务器验证订单
     * @param verifyData 验证数据
     * @param callback 验证回调
     */
    public void verifyOrder(Map<String,Object> verifyData,WarriorGameServerPurchaseVerifyOrderCallback callback)
    {
        if (!isCanRequest())
        {
            callback.onFailed("WarriorGameServer is not init");
            return;
        }
        m_VerifyOrderCallback =callback;
        String orderJsonString= JSON.toJSONString(verifyData);
        startUpThread(WarriorGameServer.getInstance().getVerifyOrderUrl(),orderJsonString,RequestType.VerifyOrder);
    }

    /**
     * 服务器消耗订单
     * @param costData 消耗数据
     * @param callback 消耗回调
     */
    public void costOrder(Map<String,Object> costData,WarriorGameServerPurchaseCostOrderCallback callback)
    {
        if (!isCanRequest())
        {
            callback.onFailed("WarriorGameServer is not init");
            return;
        }
        m_CostOrderCallback =callback;
        String costJsonString=JSON.toJSONString(costData);
        startUpThread(  WarriorGameServer.getInstance().getCostOrderUrl(),costJsonString,RequestType.CostOrder);
    }

    /**
     * 请求订单补单
     * @param callback 补单回调
     */
    public void replenishOrder(WarriorGameServerPurchaseReplenishOrderCallback callback)
    {
        if (!isCanRequest())
        {
            callback.onFailed("WarriorGameServer is not init");
            return;
        }
        m_ReplenishOrderCallback =callback;
        // The body is an empty string, so the only request data the server gets is in the headers
        // that httpPOST sets, such as the login token.
        startUpThread(  WarriorGameServer.getInstance().getReplenishOrderUrl(),"",RequestType.ReplenishOrder);
    }

    //请求类型枚举
    private enum RequestType {
        CreateOrder,//请求创建订单
        VerifyOrder,//验证订单
        CostOrder,//消耗订单
        ReplenishOrder//补单
    }
    /**
     * Returns true only when the login singleton reports a logged-in user; otherwise it logs in
     * debug mode and returns false.
     */
    private boolean isCanRequest()
    {
        if(!WarriorGameServerLogin.getInstance().isLoginIn())
        {
            if (WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG,"WarriorGameServer not login in");
            }
            return false;
        }
        else
        {
            return true;
        }
    }
    /**
     * 开启线程发送请求
     * @param url 发送的url
     * @param msg 请求消息
     */
    private void startUpThread(String url,String msg, final RequestType requestType) {
        // These final copies let the anonymous Handler capture the arguments.
        final String sendMsg =msg;
        final String sendUrl =url;
        // The POST runs inside a Handler given to HttpThread, not on the calling thread, so the
        // callbacks fire from whichever thread runs action().
        HttpThread.getInstance().addHandler(new Handler() {
            public void action() {
                httpPOST(sendUrl,sendMsg,requestType);
            }
        });
        
    }

    /**
     * 向url发送请求
     * @param url 请求url
     * @param sendMsg 发送消息
     */
    private void httpPOST(String url,String sendMsg,RequestType requestType)
    {
        if (WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG,"httpPOST url:"+url);
            Log.e(TAG,"httpPOST sendMsg:"+sendMsg);
        }
        String resultData;
        boolean isSuccess;
        try {
            HttpsURLConnection connection= (HttpsURLConnection)  new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds; a timeout throws and ends in the
            // catch below as a failure.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // 设置可以输出
            connection.setDoOutput(true);
            //消息类型
            connection.setRequestProperty("Content-Type", "application/json");

            // Header values come from game config keys, the app version and the current login
            // token; the redeem-code class sets the same five headers.
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            // getBytes() encodes with the platform default charset, while the response below is
            // decoded as UTF-8.
            connection.getOutputStream().write(sendMsg.getBytes());
            // Only status 200 counts as success. Any other status reads the error stream, and its
            // body becomes the failure message.
            if(connection.getResponseCode()==200)
            {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                // readLine strips line breaks, so a body spread over several lines is joined into
                // one string.
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                resultData=stringBuffer.toString();
                isSuccess=true;
            }
            else
            {
                InputStream inputStream =connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                resultData=stringBuffer.toString();
                isSuccess=false;
                Log.d(TAG,"httpPOST 2 访问URL失败："+resultData);
            }
        } catch (Exception e) {
            // On a connection or I/O exception, the result is the exception message, which can be
            // null.
            resultData=e.getMessage();
            isSuccess=false;
            Log.d(TAG,"httpPOST 访问URL失败："+resultData);
        }
        // Every path sets both isSuccess and resultData, so each queued request reaches
        // requestCallback exactly once.
        requestCallback(isSuccess,resultData,requestType);
    }
    
    
    /**
     * 访问URL的请求回调
     * @param isSuccess 访问是否成功
     * @param result 返回数据
     * @param requestType 请求类型
     */
    private void requestCallback(boolean isSuccess,String result,RequestType requestType)
    {
        switch (requestType)
        {
            case CreateOrder://请求创建订单
            {
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"创建订单! isSuccess： "+isSuccess+"  result:"+result);
                }

                // serialId stays empty unless a successful response is parsed.
                String serialId="";
                if (isSuccess)
                {
                    // Expects a body shaped like {"data":{"serialId":"S1"}}, which passes "S1" to
                    // onSuccess.
                    JSONObject jsObject = JSON.parseObject(result);
                    jsObject=jsObject.getJSONObject("data");
                    serialId= jsObject.getString("serialId");
                }

                if (isSuccess)
                {
                    m_CreateOrderCallback.onSuccess(serialId);
                }
                else
                {
                    m_CreateOrderCallback.onFailed(result);
                }
                // Cleared so the next createOrder call starts without a stale callback.
                m_CreateOrderCallback =null;
                break;
            }
            case VerifyOrder:
            {
               // A 200 response still counts as verified only when data.state is 1. For example,
               // {"data":{"state":2}} makes onFailed receive the whole body.
               if (isSuccess)
               {
                   try
                   {
                       JSONObject jsObject = JSONObject.parseObject(result);
                       jsObject=jsObject.getJSONObject("data");

                       if(jsObject.getInteger("state") != 1)
                            isSuccess=false;
                   }
                   catch (Exception e)
                   {
                       // A body that is not JSON, or that has no "data" object or "state", turns
                       // into a failure, and the raw body is passed to onFailed.
                       isSuccess=false;
                       if (WarriorGame.getInstance().getDebugMode())
                       {
                           Log.d(TAG,"验证订单解析json失败! isSuccess： "+isSuccess+"  result:"+result);
                       }
                   }
               }
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"验证! isSuccess： "+isSuccess+"  result:"+result);
                }

                if (isSuccess)
                {
                    m_VerifyOrderCallback.onSuccess();
                }
                else
                {
                    m_VerifyOrderCallback.onFailed(result);
                }
                m_VerifyOrderCallback =null;
                break;
            }
            case CostOrder:
            {
                // Uses the same rule as verification: success only when data.state equals 1. A
                // missing "data" or a parse error becomes a failure carrying the raw body.
                if (isSuccess)
                {
                    try
                    {
                        JSONObject jsObject = JSONObject.parseObject(result);
                        jsObject=jsObject.getJSONObject("data");
                        if(jsObject.getInteger("state") != 1)
                            isSuccess=false;

                    }
                    catch (Exception e)
                    {
                        isSuccess=false;
                    }
                }
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"消耗订单! isSuccess： "+isSuccess+"  result:"+result);
                }

                if (isSuccess)
                {
                    m_CostOrderCallback.onSuccess();
                }
                else
                {
                    m_CostOrderCallback.onFailed(result);
                }
                m_CostOrderCallback =null;
                break;
            }
            case ReplenishOrder://补单
            {
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"补单 服务器数据! isSuccess： "+isSuccess+"  result:"+result);
                }
                // Starts empty, so a response without a "data" key gives onSuccess an empty list.
                List<Map<String,String>> targetsData=new ArrayList<>();
                if (isSuccess)
                {
                    try
                    {
                        JSONObject jsObject = JSONObject.parseObject(result);
                        if (jsObject.containsKey("data"))
                        {
                            // Each object in the "data" array becomes a map of string values. For
                            // example, {"orderId":"a1","amount":6} becomes
                            // {"orderId":"a1","amount":"6"}.
                            JSONArray jsArray= jsObject.getJSONArray("data");
                            for (int i = 0; i < jsArray.size(); i++) {
                                JSONObject item =jsArray.getJSONObject(i);
                                Map<String,String> temp=new HashMap<>();
                                for (Map.Entry<String,Object> entry : item.entrySet())
                                {
                                    temp.put(entry.getKey(),entry.getValue().toString());
                                }
                                targetsData.add(temp);
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // A parse error is only logged and isSuccess stays true, so onSuccess
                        // receives the entries collected before the error.
                        if (WarriorGame.getInstance().getDebugMode())
                        {
                            Log.d(TAG,"补单! 解析json数据失败 isSuccess： "+isSuccess+"  result:"+result);
                        }

                    }

                }
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"补单 服务器数据加本地数据! isSuccess： "+isSuccess+"  list:"+ JSON.toJSONString(targetsData));
                }
                if(isSuccess)
                {
                    m_ReplenishOrderCallback.onSuccess(targetsData);
                }
                else
                {
                    // On HTTP failure, onFailed gets the error body or the exception message from
                    // httpPOST.
                    m_ReplenishOrderCallback.onFailed(result);
                }
                m_ReplenishOrderCallback =null;
                break;
            }
            default:
            {
                // Only logs; no callback is invoked for an unmatched type.
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"未知充值模块回调类型! isSuccess： "+isSuccess+"  result:"+result);
                }
                break;
            }
        }
    }
    
}
