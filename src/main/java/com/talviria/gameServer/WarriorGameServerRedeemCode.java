/*
 * Sends two redeem-code requests to the game server: fetch the rewards for a code, and consume the
 * code. Each public method checks the login state, then queues a Handler on HttpThread. That
 * handler stores the caller's callback, builds a {"code": code} JSON body and calls httpPOST.
 * httpPOST returns either the response body or a short status string, which is a status code or
 * "0". requestCallback turns that into onSuccess or onFailed and clears the stored callback.
 */
package com.talviria.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.callbackInterface.WarriorGameServerRedeemCodeCostCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerRedeemCodeRewardCallback;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 游戏服务兑换码管理类
 */
public class WarriorGameServerRedeemCode
{
    private static final String TAG="WarriorRedeemCode";
    
    private static WarriorGameServerRedeemCode m_Inst=null;
    /**
     * Creates the single instance on first call and returns it from then on.
     */
    public static WarriorGameServerRedeemCode getInstance()
    {
        if (m_Inst==null)
        {
            m_Inst=new WarriorGameServerRedeemCode();
        }
        return m_Inst;
    }
    

    /**
     * Each request type holds one stored callback. The queued handler stores its own caller's
     * callback just before its request, so each response goes to the call that sent it.
     */
    private WarriorGameServerRedeemCodeRewardCallback m_RedeemCodeRewardCallback;
    private WarriorGameServerRedeemCodeCostCallback m_CostRedeemCodeCallback;

    //请求类型枚举
    private enum RequestType {
        RedeemCodeReward,//获取兑换码奖励
        CostRedeemCode//消耗兑换码
    }

    /**
     * 请求兑换码奖励
     * @param code 兑换码
     */
    public void requestRedeemCodeReward(final String code, WarriorGameServerRedeemCodeRewardCallback callback)
    {
        // When the user is not logged in, onFailed("not login") is called at once on the calling
        // thread and nothing is queued.
        if (!isCanRequest())
        {
            callback.onFailed("not login");
            return;
        }
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action()
            {
                m_RedeemCodeRewardCallback =callback;
                // The request body is a single-key JSON object holding the code, for example
                // {"code":"ABC"}.
                Map<String,Object> sendMsg = new HashMap<>();
                sendMsg.put("code",code);
                String jsonMsg=JSON.toJSONString(sendMsg);
                httpPOST(WarriorGameServer.getInstance().getRedeemCodeRewardUrl(),jsonMsg,RequestType.RedeemCodeReward);
            }
        });
    }

    /**
     * 消耗兑换码
     * @param code 兑换码
     * @param callback 回调
     */
    public void costRedeemCode(final String code,WarriorGameServerRedeemCodeCostCallback callback)
    {
        if (!isCanRequest())
        {
            callback.onFailed("not login");
            return;
        }
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action()
            {
                m_CostRedeemCodeCallback =callback;
                // Uses the same body shape as the reward request; only the URL and the request
                // type differ.
                Map<String,Object> sendMsg = new HashMap<>();
                sendMsg.put("code",code);
                String jsonMsg=JSON.toJSONString(sendMsg);
                httpPOST(WarriorGameServer.getInstance().getCostRedeemCodeUrl(),jsonMsg,RequestType.CostRedeemCode);
            }
        });
    }


    /**
     * Returns true only when the login singleton reports a logged-in user; in debug mode it logs
     * the refusal.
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
     * 向url发送请求
     * @param url 请求url
     * @param sendMsg 发送消息
     */
    private void httpPOST(String url,String sendMsg,RequestType requestType)
    {

        String resultData;
        boolean isSuccess;
        // Declared outside the try so that the finally block can disconnect it on every path.
        HttpsURLConnection connection=null;
        try {
            connection= (HttpsURLConnection)  new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // 设置可以输出
            connection.setDoOutput(true);
            //消息类型
            connection.setRequestProperty("Content-Type", "application/json");

            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());


            // The body is encoded with the platform default charset, and the stream is closed
            // before the status code is read.
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(sendMsg.getBytes());
            outputStream.close();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                reader.close();
                resultData=stringBuffer.toString();
                isSuccess=true;
            }
            else
            {
                // On a non-200 status, the error body is not read and the result is the status
                // code as a string, for example "404".
                resultData=Integer.toString(connection.getResponseCode());
                isSuccess=false;
                Log.d(TAG,"httpPOST 访问URL失败 code："+resultData);
            }
        } catch (Exception e) {
            Log.d(TAG,"httpPOST 访问URL失败："+e.getMessage());
            // A transport exception gives the result "0", which keeps it apart from a real status
            // code.
            resultData="0";
            isSuccess=false;
        }
        finally {
            if (connection!=null)
            {
                // The connection is disconnected on every path after the response or failure is
                // captured.
                connection.disconnect();
            }
        }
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
            case RedeemCodeReward://获取兑换码奖励
            {
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"获取兑换码奖励! isSuccess： "+isSuccess+"  result:"+result);
                }
                List<Map<String,String>> targetsData=new ArrayList<>();
                if (isSuccess)
                {
                    try
                    {
                        JSONObject jsObject = JSON.parseObject(result);
                        String errorCode= jsObject.getString("errorCode");
                        // Success needs the body's errorCode to be the string "200". A missing
                        // errorCode makes equals throw, and the catch then reports failure.
                        if (errorCode.equals("200"))
                        {
                            JSONArray jsArray= jsObject.getJSONArray("data");
                            if (jsArray.size()>0)
                            {
                                // Each element is flattened by text. For example, [1001,5] becomes
                                // "1001,5", giving id "1001" and count "5". An element with no
                                // comma has no datas[1], which throws and fails the whole request.
                                for (Object o : jsArray)
                                {
                                    String dataAll=o.toString();
                                    dataAll=dataAll.replace("[","");
                                    dataAll=dataAll.replace("]","");
                                    String[] datas= dataAll.split(",");
                                    Map<String,String> temp=new HashMap<>();
                                    temp.put("id",datas[0]);
                                    temp.put("count",datas[1]);
                                    targetsData.add(temp);
                                }
                            }
                            // This value is not passed on, because onSuccess receives only the
                            // reward list.
                            result="200";
                        }
                        else
                        {
                            if (WarriorGame.getInstance().getDebugMode())
                            {
                                Log.d(TAG,"获取兑换码!errorCode! isSuccess： "+isSuccess+"  result:"+result);
                            }
                            isSuccess=false;
                            // On failure, onFailed receives the server's errorCode text.
                            result=jsObject.getString("errorCode");
                        }
                    }
                    catch (Exception e){
                        if (WarriorGame.getInstance().getDebugMode())
                        {
                            Log.d(TAG,"获取兑换码!解析json数据失败! isSuccess： "+false+"  result:"+result);
                        }
                        isSuccess=false;
                        // After a parse error, onFailed receives "200" and not the body.
                        result="200";
                    }
                }

                if (isSuccess)
                {
                    m_RedeemCodeRewardCallback.onSuccess(targetsData);
                }
                else
                {
                    m_RedeemCodeRewardCallback.onFailed(result);
                }
                m_RedeemCodeRewardCallback =null;
                break;
            }
            case CostRedeemCode://消耗兑换码
            {
                if (WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG,"消耗兑换码! isSuccess： "+isSuccess+"  result:"+result);
                }

                if (isSuccess)
                {
                    try
                    {
                        JSONObject jsObject = JSON.parseObject(result);
                        jsObject=jsObject.getJSONObject("data");
                        // Only state 0 fails, and it passes the top-level errorMessage to
                        // onFailed. Any other state succeeds. A missing state makes the comparison
                        // throw when it unboxes null, which ends in the catch.
                        if (0 == jsObject.getInteger("state"))
                        {
                            isSuccess=false;
                            JSONObject msgObject=JSON.parseObject(result);
                            result=msgObject.getString("errorMessage");
                        }
                    }
                    catch (Exception e)
                    {
                        if (WarriorGame.getInstance().getDebugMode())
                        {
                            Log.d(TAG,"获取兑换码! isSuccess： "+false+"  result:"+result+"解析json数据失败!");
                        }
                        // A parse error fails with result still holding the raw response body.
                        isSuccess=false;
                    }
                }

                if (isSuccess)
                {
                    m_CostRedeemCodeCallback.onSuccess();
                }
                else
                {
                    m_CostRedeemCodeCallback.onFailed(result);
                }
                // Cleared after the single call, so a later cost request stores its own callback.
                m_CostRedeemCodeCallback =null;
                break;
            }
        }
    }

}
