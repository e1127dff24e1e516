/*
 * Holds the game server base URL and builds each API endpoint and header set from it. init picks
 * the base from a fixed list using the warrior_server_id config value. It then queues a background
 * fetch on the shared HttpThread, which reads a whitelist URL from config and, on success,
 * replaces the base with the server URL the response returns. m_IsRequestDynamicFinish becomes
 * true once that fetch ends, whatever the outcome, so callers can poll isRequestDynamicFinish
 * before relying on getServerUrl. Endpoint getters join the current base at call time, so URLs
 * built before the fetch ends use the earlier base.
 */
package com.talviria.gameServer.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServer
{
    private static final String TAG = "WarriorGameServer";
    private static WarriorGameServer m_Inst;
    private String[] m_ServerUrlList = {
            "https://server1.gamehost.example",
            "https://server2.gamehost.example",
    };
    /**
     * volatile because getGameDynamicParam writes it on the HTTP thread while other threads read
     * it through the URL getters.
     */
    private volatile String m_ServerUrl = m_ServerUrlList[0];
    private String m_LoginUrl = "/gameapi/v1/users/login";
    private String m_UploadDataUrl = "/gameapi/v1/data/game";
    private String m_RequestDataUrl = "/gameapi/v1/data/getGameDataByUserId";
    private String m_ClearGameDataUrl = "/gameapi/v1/data/clear";
    private String m_ModifyDiamondDataUrl = "/gameapi/v1/data/gem/add";
    private String m_RedeemCodeUrl = "/gameapi/v1/code/getAward";
    private String m_CostRedeemCodeUrl = "/gameapi/v1/code/costCode";
    private String m_CreateOrderUrl = "/gameapi/v1/payment/createRecharge";
    private String m_VerifyOrderUrl = "/gameapi/v1/payment/android";
    private String m_CostOrderUrl = "/gameapi/v1/payment/cost";
    private String m_ReplenishOrderUrl = "/gameapi/v1/payment/add";
    private String m_RequestMailListUrl = "/gameapi/v1/mail/getUserMail";
    private String m_ChangeMailStateUrl = "/gameapi/v1/mail/changeMailState";
    private String m_AppVersion = "1.0.2";
    private boolean m_IsInited = false;
    /**
     * Written only by getGameDynamicParam on the HTTP thread; volatile makes the change visible to
     * threads polling isRequestDynamicFinish.
     */
    private volatile boolean m_IsRequestDynamicFinish = false;

    private String m_AppsFlyerId = null;

    public static WarriorGameServer getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorGameServer();
        }
        return m_Inst;
    }

    public void init()
    {
        if (m_IsInited)
        {
            Log.e(TAG, "重复初始化");
            return;
        }

        // Set before the server is chosen, so even if parsing below throws, a later init call
        // still returns early.
        m_IsInited = true;
        // The config value is an index into m_ServerUrlList: "" selects index 0 and "1" selects
        // the second entry. A non-numeric value makes parseInt throw, and any index of 2 or more
        // falls outside the two-entry list.
        String serverId = WarriorGame.getInstance().getGameConfig("warrior_server_id");
        if (serverId.equals(""))
        {
            m_ServerUrl = m_ServerUrlList[0];
        }
        else
        {
            int id = Integer.parseInt(serverId);
            m_ServerUrl = m_ServerUrlList[id];
        }
        // Returns right after queuing; the base chosen above stays in effect until the background
        // fetch replaces it.
        requestGameDynamicParam();
    }

    public boolean isRequestDynamicFinish()
    {
        return m_IsRequestDynamicFinish;
    }

    public void setAppsFlyerId(String appsFlyerId)
    {
        m_AppsFlyerId = appsFlyerId;
    }

    public String getAppsFlyerId()
    {
        return m_AppsFlyerId;
    }

    private void requestGameDynamicParam()
    {
        HttpThread.getInstance().addHandler(new Handler()
        {
            @Override
            public void action()
            {
                getGameDynamicParam();
            }
        });
    }

    public String getServerUrl()
    {
        return m_ServerUrl;
    }

    public String getAppVersion()
    {
        return m_AppVersion;
    }

    public String getLoginUrl()
    {
        return m_ServerUrl + m_LoginUrl;
    }

    public String getUploadGameDataUrl()
    {
        return m_ServerUrl + m_UploadDataUrl;
    }


    public String getRequestGameDataUrl()
    {
        // Appends uuid and app id as query parameters, inserted exactly as returned from login and
        // config.
        return m_ServerUrl + m_RequestDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid() + "&appId=" + WarriorGame.getInstance().getGameConfig("warrior_server_app_id");
    }

    public String getClearGameDataUrl()
    {
        return m_ServerUrl + m_ClearGameDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid();
    }

    public String getModifyDiamondUrl()
    {
        // Ends with "?gem=", so the caller must append the amount, for example
        // getModifyDiamondUrl() + 50.
        return m_ServerUrl + m_ModifyDiamondDataUrl + "?gem=";
    }

    public String getRedeemCodeRewardUrl()
    {
        return m_ServerUrl + m_RedeemCodeUrl;
    }

    public String getCostRedeemCodeUrl()
    {
        return m_ServerUrl + m_CostRedeemCodeUrl;
    }

    public String getCreateOrderUrl()
    {
        return m_ServerUrl + m_CreateOrderUrl;
    }

    public String getVerifyOrderUrl()
    {
        return m_ServerUrl + m_VerifyOrderUrl;
    }

    public String getCostOrderUrl()
    {
        return m_ServerUrl + m_CostOrderUrl;
    }

    public String getReplenishOrderUrl()
    {
        return m_ServerUrl + m_ReplenishOrderUrl;
    }

    public String getRequestMailListUrl()
    {
        return m_ServerUrl + m_RequestMailListUrl;
    }

    public String getChangeMailStateUrl()
    {
        return m_ServerUrl + m_ChangeMailStateUrl;
    }

    /**
     * Each call builds a new map with the JSON content type, the app id, name and channel from
     * config, and the fixed m_AppVersion. When addToken is true it also adds the login token, read
     * at the moment of the call.
     */
    public Map<String, String> getHeaders(boolean addToken)
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        headers.put("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
        headers.put("X-WRE-VERSION", getAppVersion());
        headers.put("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));

        if (addToken)
        {
            headers.put("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
        }

        return headers;
    }

    private void getGameDynamicParam()
    {
        String uri = WarriorGame.getInstance().getGameConfig("warrior_server_whitelist_url");
        // An empty whitelist URL skips the request but still marks it finished, so anything
        // polling isRequestDynamicFinish does not wait forever.
        if ("".equals(uri))
        {
            if (WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "warrior_server_whitelist_url is null");
            }
            m_IsRequestDynamicFinish = true;
            return;
        }
        String json = "";
        HttpsURLConnection connection = null;
        try
        {
            URL url = new URL(uri);
            // The cast requires an https URL; any other scheme yields a different connection type,
            // and the resulting exception lands in the outer catch.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // Each timeout is 6000 ms, so an unreachable host costs about 6 s to connect, plus up
            // to 6 s for each read that stalls.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str = "";
                StringBuffer sb = new StringBuffer();
                // readLine strips line breaks, so the body is joined into one line before JSON
                // parsing.
                while ((str = br.readLine()) != null)
                {
                    sb.append(str);
                }
                br.close();
                try
                {
                    // Takes the response's "data" object and passes it, re-serialized, to the
                    // result parser. The parsed gameServerUrl then replaces the base URL.
                    JSONObject data = JSON.parseObject(sb.toString()).getJSONObject("data");
                    WarriorGameServerDynamicParamResult result = new WarriorGameServerDynamicParamResult(JSON.toJSONString(data));
                    m_ServerUrl = result.getGameServerUrl();
                    json = JSON.toJSONString(data);
                    Log.d(TAG, "GetGameDynamicParam result : " + json + "   m_ServerUrl:" + m_ServerUrl);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "无法解析json数据(" + e.getMessage() + ") -> " + json);
                }
            }
            else
            {
                Log.d(TAG, "访问url报错 : " + connection.getResponseCode());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "GetGameDynamicParam 访问url报错:" + e.toString());
        }
        finally
        {
            // The finally block disconnects after success, after a non-200 status or after an
            // exception.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        // Reached on every path out of the try, including failures, so "finished" means the fetch
        // was attempted, not that it succeeded.
        m_IsRequestDynamicFinish = true;
    }
}
