/*
 * Logs the player into the game server and keeps the session it returns. login queues a handler on
 * HttpThread, which POSTs the serialized parameters to WarriorGameServer's login URL with the app
 * headers but no token. On a 200 response the uuid, token, userId and full JSON reply are stored
 * and m_IsLogin is set. WarriorGameServerData then reads them for its login check, headers and
 * URLs.
 */
package com.talviria.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.callbackInterface.WarriorGameServerLoginCallback;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerLogin {
    private final static String TAG = "WarriorGameServerLogin";
    /**
     * Created lazily by the first getInstance call. WarriorGameServer and WarriorGameServerData
     * read the session through this shared instance.
     */
    private static WarriorGameServerLogin m_Inst = null;

    /** 用户ID */
    private String m_Uuid = null;
    /** 游戏服务器令牌 */
    private String m_Token = null;
    /** 用户游戏ID */
    private String m_UserId = null;
    /** 登录结果 */
    private JSONObject m_LoginResult = null;
    /** 是否已登录游戏服务器 */
    private boolean m_IsLogin = false;

    public static WarriorGameServerLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerLogin();
        }
        return m_Inst;
    }

    /**
     * 登录游戏服务器
     * @param callback 登录回调类
     */
    public void login(final Map<String, Object> param, final WarriorGameServerLoginCallback callback) {
        // The request does not run on the caller's thread, so the callback fires later, from this
        // handler.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                // param is serialized when the handler runs, not when login is called. Changes
                // made to the map in between are sent.
                loginGameServer(JSON.toJSONString(param), callback);
            }
        });
    }

    public String getUuid() {
        return m_Uuid;
    }

    public String getUserId() {
        return m_UserId;
    }

    public String getToken() {
        return m_Token;
    }

    public boolean isLoginIn() {
        return m_IsLogin;
    }

    /**
     * 获取游戏服务器登录结果
     */
    public JSONObject getLoginResult() {
        // Stays null until a login succeeds. The debug log only flags the null return, which
        // callers must handle.
        if (m_LoginResult == null) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServerLogin not logged in");
            }
            return null;
        }
        return m_LoginResult;
    }

    // 请求登录游戏服务器数据
    private void loginGameServer(String paramJson, WarriorGameServerLoginCallback callback) {
        boolean isSuccess = true;
        String result = "";
        String loginTime = "";
        HttpsURLConnection connection = null;
        try {
            // The URL is read at run time, so it uses whichever server address WarriorGameServer
            // holds then.
            URL reqURL = new URL(WarriorGameServer.getInstance().getLoginUrl());
            connection = (HttpsURLConnection)reqURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Same app headers as save-data requests, but without X-WRE-TOKEN, since the token is
            // only issued by this response.
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            OutputStream os = connection.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(paramJson.getBytes());
            os.close();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // 记录读取器
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String thisLine;
                while ((thisLine = reader.readLine()) != null) {
                    sb.append(thisLine);
                }
                reader.close();

                JSONObject jsonObj = JSON.parseObject(sb.toString());
                m_Uuid = jsonObj.getString("uuid");
                m_Token = jsonObj.getString("token");
                // userId must be present as an integer. If it is absent, unboxing the null Integer
                // throws, and the catch reports a failed login.
                m_UserId = Integer.toString(jsonObj.getInteger("userId"));
                loginTime = jsonObj.getString("loginTime");

                // Set only after every field above has been read without error.
                m_IsLogin = true;
                m_LoginResult = jsonObj;
                result = JSON.toJSONString(m_LoginResult);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "游戏服登陆成功! ：" + result);
                }
            }
            else {
                // For example, a 401 response makes result "code:401", which is passed to
                // onFailed.
                result = "code:" + connection.getResponseCode();
                Log.d(TAG, "游戏服登陆失败 " + result);

                isSuccess = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "游戏服登陆失败 1: " + e.getMessage());
            // getMessage may be null, in which case onFailed receives null.
            result = e.getMessage();
            isSuccess = false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // On success the callback gets the userId as a string and loginTime as sent by the server.
        // On failure it gets the status or exception text.
        if (isSuccess == true) {
            callback.onSuccess(m_UserId, loginTime);
        } else {
            callback.onFailed(result);
        }
    }
}
