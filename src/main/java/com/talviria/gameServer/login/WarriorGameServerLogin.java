/*
 * Sends a login request to the game server and keeps the session it returns. login turns the
 * parameter map into JSON and queues loginGameServer on HttpThread. That method POSTs the JSON
 * over HTTPS to the server's login URL, with app id, app name, version and channel headers. On
 * HTTP 200 the response fills the uuid, token, user id, full result and logged-in flag that the
 * getters read. Any other status or exception sends an analytics event through WarriorLogin and
 * fails the callback with "1003"; the one shared instance holds this state.
 */
package com.talviria.gameServer.login;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerLogin {

    private static final String TAG = "WarriorGameServerLogin";
    /**
     * Created lazily by getInstance, so every caller reads and writes the same login state.
     */
    private static WarriorGameServerLogin m_Inst;
    private String m_Uuid;
    private String m_Token;
    private String m_UserId;
    /**
     * Whole parsed response of the last successful login; null until one succeeds.
     */
    private JSONObject m_LoginResult;
    /**
     * Only a successful response sets this to true; nothing in this class sets it back to false.
     */
    private boolean m_IsLogin;

    public WarriorGameServerLogin(){
        m_Uuid = null;
        m_Token = null;
        m_UserId = null;
        m_LoginResult = null;
        m_IsLogin = false;
    }

    public static WarriorGameServerLogin getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorGameServerLogin();
        }

        return m_Inst;
    }

    /**
     * The callback runs on HttpThread once the request ends, not on the thread that called login.
     */
    public void login(final Map<String, Object> param, final WarriorGameServerLoginCallback callback){

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                loginGameServer(JSON.toJSONString(param), callback);
            }
        });
    }

    public String getUuid(){
        return m_Uuid;
    }

    public String getUserId(){
        return m_UserId;
    }

    public String getToken(){
        return m_Token;
    }

    public boolean isLoginIn(){
        return m_IsLogin;
    }

    public JSONObject getLoginResult(){
        // Null comes back in both modes; debug mode only adds the error log.
        if(m_LoginResult == null && WarriorGame.getInstance().getDebugMode()){
            Log.e(TAG, "WarriorGameServerLogin not logged in");
            return null;
        }

        return m_LoginResult;
    }

    private void loginGameServer(String requestJson, WarriorGameServerLoginCallback callback){
        // Stays empty unless the success path reads "loginTime" from the response.
        String loginTime = "";
        String descError = "";

        boolean isOK = true;
        // Declared outside the try so that finally can disconnect after a failure too.
        HttpsURLConnection httpURLConnection = null;
        try
        {
            URL url = new URL(WarriorGameServer.getInstance().getLoginUrl());
            // The cast requires an https login URL; an http URL throws ClassCastException, which
            // the general catch reports as code 22 and then "1003".
            httpURLConnection = (HttpsURLConnection) url.openConnection();

            // 设置连接请求方式
            httpURLConnection.setRequestMethod("POST");

            // 设置连接主机超时时间
            httpURLConnection.setConnectTimeout(10 * 1000);

            //设置从主机读取数据超时
            httpURLConnection.setReadTimeout(10 * 1000);

            //设置是否输出
            httpURLConnection.setDoOutput(true);

            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            httpURLConnection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            httpURLConnection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            httpURLConnection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));

            // Opening the output stream connects; the 10 * 1000 ms limits mean a server silent for
            // 10 seconds raises SocketTimeoutException, an IOException.
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // JSON content type.
            outputStream.write(requestJson.getBytes());
            outputStream.close();

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                final InputStream inputStream = httpURLConnection.getInputStream();
                final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                final StringBuffer resultBuffer = new StringBuffer();
                String tempData;
                // readLine drops line breaks, so a multi-line body is joined into one string,
                // which the JSON parser still accepts.
                while ((tempData = bufferReader.readLine()) != null)
                {
                    resultBuffer.append(tempData);
                }
                bufferReader.close();

                JSONObject result = JSON.parseObject(resultBuffer.toString());
                m_Uuid = result.getString("uuid");

                m_Token = result.getString("token");

                Integer userId = result.getInteger("userId");
                // If "userId" is missing, getInteger gives null and unboxing it throws, so the
                // general catch turns the response into a failure.
                m_UserId = Integer.toString(userId);

                loginTime = result.getString("loginTime");

                m_IsLogin = true;

                m_LoginResult = result;

                // The serialized text is used only for the debug log below.
                String json = JSON.toJSONString(result);

                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "游戏服登陆成功! ：" + json);
                }
            }
            else
            {
                isOK = false;

                // For example, status 500 gives "code:500", which is sent with analytics result
                // 21.
                descError = "code:" + httpURLConnection.getResponseCode();
                Log.d(TAG, "游戏服登陆失败 " + descError);

                WarriorLogin.getInstance().event2WarriorAnalytics2(21, descError);
            }
        }
        catch(IOException excp)
        {
            isOK = false;

            descError = excp.getMessage();
            Log.d(TAG, "游戏服登陆失败 1: " + excp.getMessage());

            // Both catch blocks report result 22 with the exception message, which may be null.
            WarriorLogin.getInstance().event2WarriorAnalytics2(22, descError);
        }
        catch (Exception exp){
            isOK = false;

            descError = exp.getMessage();
            Log.d(TAG, "游戏服登陆失败 2: " + exp.getMessage());

            WarriorLogin.getInstance().event2WarriorAnalytics2(22, descError);
        }
        finally
        {
            if(httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
        }

        // The callback is called after disconnect and outside the try, so an exception it throws
        // is not caught here.
        if(isOK){
            callback.onSuccess(m_UserId, loginTime);
        }
        else {
            callback.onFailed("1003");
        }
    }
}
