/*
 * Resolves the game server's base address and builds the full endpoint URLs that the login and
 * save-data classes request. requestGameDynamicParam queues a GET of the configured whitelist URL
 * on HttpThread. On a 200 response it parses the "data" object into a
 * WarriorGameServerDynamicParamResult and replaces m_ServerUrl with its game server address. Every
 * URL getter concatenates m_ServerUrl when it is called, so any URL built after a successful fetch
 * points at the fetched server.
 */
package com.talviria.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.callbackInterface.WarriorGameServerRequestDynamicParamCallback;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServer {
    private final static String TAG = "WarriorGameServer";
    /**
     * Created lazily by the first getInstance call. WarriorGameServerData and
     * WarriorGameServerLogin reach URLs and the app version through this instance.
     */
    private static WarriorGameServer m_Inst = null;

    /** 游戏服务器地址 */
    private String m_ServerUrl = "https://gameserver.example";
    /** 游戏服务器登录接口 */
    private String m_LoginUrl = "/gameapi/v1/users/login";
    /** 游戏服务器上传游戏数据接口 */
    private String m_UploadDataUrl = "/gameapi/v1/data/game";
    /** 游戏服务器请求游戏数据接口 */
    private String m_RequestDataUrl = "/gameapi/v1/data/game";
    /** 游戏服务器删除游戏数据接口 */
    private String m_ClearGameDataUrl = "/gameapi/v1/data/clear";
    /** 游戏服务器兑换码接口 */
    private String m_RedeemCodeUrl = "/gameapi/v1/code/getAward";
    /** 游戏服务器验证兑换码接口 */
    private String m_CostRedeemCodeUrl = "/gameapi/v1/code/costCode";
    /** 游戏服务器创建订单接口 */
    private String m_CreateOrderUrl = "/gameapi/v1/payment/createRecharge";
    /** 游戏服务器验证订单接口 */
    private String m_VerifyOrderUrl = "/gameapi/v1/payment/android";
    /** 游戏服务器验证客户端订单接口 */
    private String m_CostOrderUrl = "/gameapi/v1/payment/cost";
    /** 游戏服务器订单补发接口 */
    private String m_ReplenishOrderUrl = "/gameapi/v1/payment/add";

    /** 应用版本号 */
    private String m_AppVersion = "1.0.2";

    private boolean m_IsInited = false;

    /** AppsFlyer设备ID */
    private String m_AppsFlyerId = null;

    public static WarriorGameServer getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorGameServer();
        }
        return m_Inst;
    }

    public WarriorGameServer() {}

    public void setAppsFlyerId(String deviceId)
    {
        m_AppsFlyerId = deviceId;
    }

    public String getAppsFlyerId()
    {
        return m_AppsFlyerId;
    }

    /** 在网络线程中请求服务器动态参数 */
    public void requestGameDynamicParam(final WarriorGameServerRequestDynamicParamCallback callback) {
        // The fetch does not run on the caller's thread; the callback is invoked later, from
        // inside this handler, when HttpThread runs it.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                getGameDynamicParam(callback);
            }
        });
    }

    // 获取游戏服务器地址
    public String getServerUrl() {
        return m_ServerUrl;
    }

    // 获取游戏版本号
    public String getAppVersion() {
        return m_AppVersion;
    }

    // 获取游戏服务器登录地址
    public String getLoginUrl() {
        // Built fresh on each call, so it reflects whatever m_ServerUrl holds at that moment.
        return m_ServerUrl + m_LoginUrl;
    }

    // 获取上传游戏数据地址
    public String getUploadGameDataUrl() {
        return m_ServerUrl + m_UploadDataUrl;
    }

    // 获取请求游戏数据地址
    public String getRequestGameDataUrl() {
        // Upload and request share the same path and are told apart only by method (POST versus
        // GET). For example, with uuid "u1" and app id "7", the result is the server URL +
        // "/gameapi/v1/data/game?uuid=u1&appId=7". Values are appended without URL encoding.
        return m_ServerUrl + m_RequestDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid() + "&appId=" + WarriorGame.getInstance().getGameConfig("warrior_server_app_id");
    }

    // 获取删除游戏数据地址
    public String getClearGameDataUrl() {
        // Only the uuid is sent here, with no appId parameter.
        return m_ServerUrl + m_ClearGameDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid();
    }

    // 获取上传兑换码地址
    public String getRedeemCodeRewardUrl() {
        return m_ServerUrl + m_RedeemCodeUrl;
    }

    // 获取上传兑换码验证地址
    public String getCostRedeemCodeUrl() {
        return m_ServerUrl + m_CostRedeemCodeUrl;
    }

    // 获取上传创建订单地址
    public String getCreateOrderUrl() {
        return m_ServerUrl + m_CreateOrderUrl;
    }

    // 获取验证订单地址
    public String getVerifyOrderUrl() {
        return m_ServerUrl + m_VerifyOrderUrl;
    }

    // 获取客户端验证订单地址
    public String getCostOrderUrl() {
        return m_ServerUrl + m_CostOrderUrl;
    }

    // 获取订单补发地址
    public String getReplenishOrderUrl() {
        return m_ServerUrl + m_ReplenishOrderUrl;
    }

    /** 请求服务器动态参数 */
    private void getGameDynamicParam(final WarriorGameServerRequestDynamicParamCallback callback) {
        // An empty config value fails at once. A null value does not match "" and instead fails at
        // new URL, where the outer catch turns it into onFailed.
        String whitelistUrl = WarriorGame.getInstance().getGameConfig("warrior_server_whitelist_url");
        if ("".equals(whitelistUrl)) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer 白名单地址不存在");
            }
            callback.onFailed("WarriorGameServer 白名单地址不存在");
            return;
        }

        WarriorGameServerDynamicParamResult paramResult = null;
        boolean isSuccess = true;
        String result = "";
        HttpsURLConnection connection = null;
        try {
            // The cast requires an https URL: an http URL yields a plain HttpURLConnection, and
            // the ClassCastException lands in the outer catch.
            connection = (HttpsURLConnection) new URL(whitelistUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // Connect and read time out after 6 seconds each, in milliseconds.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.connect();

            // Only status 200 counts as success; any other code, including other 2xx, takes the
            // failure branch.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // 记录读取器
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String thisLine;
                // readLine drops line breaks, so the body is rebuilt as one line; JSON parsing
                // does not need them.
                while ((thisLine = reader.readLine()) != null) {
                    sb.append(thisLine);
                }
                reader.close();
                try {
                    JSONObject jsonObj = JSON.parseObject(sb.toString());
                    // Only the nested "data" object is kept, and the top-level wrapper is
                    // discarded. It is serialized back to a string because the result class parses
                    // from a string.
                    jsonObj = jsonObj.getJSONObject("data");
                    paramResult = new WarriorGameServerDynamicParamResult(JSON.toJSONString(jsonObj));

                    // Overwrites the base address for every later URL getter, even when the parsed
                    // value is null because the key was absent.
                    m_ServerUrl = paramResult.getGameServerUrl();
                    // result is assigned only after parsing succeeds. On every failure path it
                    // still holds its initial value when onFailed receives it.
                    result = JSON.toJSONString(jsonObj);

                    Log.d("WarriorGameServer", "GetGameDynamicParam result : " + result + "   m_ServerUrl:" + m_ServerUrl);
                }catch (Exception ex){
                    // paramResult may already be built here, but with isSuccess false the callback
                    // never sees it.
                    isSuccess = false;
                    Log.e("WarriorGameServer", "无法解析json数据(" + ex.getMessage() + ") -> " + result);
                }
            }else{
                Log.d(TAG, "访问url报错 : " + connection.getResponseCode());
                isSuccess = false;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "GetGameDynamicParam 访问url报错:" + ex.toString());
            isSuccess = false;
        }
        finally {
            // Runs on success and on failure, after the response body has been fully read.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // 钩子回调
        if (isSuccess == true) {
            callback.onSuccess(paramResult);
        } else {
            callback.onFailed(result);
        }
    }
}
