/*
 * Uploads, fetches and deletes the logged-in user's save data on the game server by queuing
 * handlers on HttpThread. Each public method first requires a successful login through
 * WarriorGameServerLogin. Its handler then picks the endpoint from WarriorGameServer and calls
 * httpGET or httpPOST. Both send the same X-WRE-* headers, with the login token. They report a
 * success flag and the response body to requestCallback, which uses the RequestType to pick the
 * stored callback, invokes it and nulls the field.
 */
package com.talviria.gameServer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.callbackInterface.WarriorGameServerDataDeleteCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerDataRequestCallback;
import com.talviria.gameServer.callbackInterface.WarriorGameServerDataUploadCallback;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends save-data requests for the logged-in user. Each request type keeps one pending callback,
 * which its queued handler stores before the request and clears after it fires.
 */
public class WarriorGameServerData {
    private final static String TAG = "WarriorGameServerData";
    /**
     * Created lazily by the first getInstance call and shared by all callers.
     */
    private static WarriorGameServerData m_Inst = null;

    /** 上传数据回调 */
    private WarriorGameServerDataUploadCallback m_WarriorGameServerUploadDataCallback = null;

    /** 请求数据回调 */
    private WarriorGameServerDataRequestCallback m_RequestServerGameDataCallback = null;

    /**
     * Set by the handler queued in deleteGameData and read only by requestCallback's DeleteData
     * branch.
     */
    private WarriorGameServerDataDeleteCallback m_DeleteServerGameDataCallback = null;

    /** 请求类型枚举 */
    private enum RequestType {
        // 上传数据请求
        UploadData,
        // 请求数据
        RequestData,
        // 删除服务器游戏数据
        DeleteData
    }

    public static WarriorGameServerData getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerData();
        }
        return m_Inst;
    }

    /**
     * 上传游戏数据,数据按照JSON格式上传
     * @param data 数据
     * @param callback 数据回调类
     */
    public void uploadGameData(final String data, WarriorGameServerDataUploadCallback callback) {
        // Checked on the caller's thread, so this failure is reported synchronously, before
        // anything is queued.
        if (data == null || data.isEmpty()) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer data is null, If you want to delete game data, please call deleteGameData");
            }
            callback.onFailed("data is null, If you want to delete game data, please call deleteGameData");
            return;
        }

        // Login state is checked when the upload is queued, not when the handler runs. Login must
        // therefore have completed before this call.
        if (isCanSendRequest() == false) {
            callback.onFailed("WarriorGameServer not login in");
            return;
        }
        // The queued handler stores this callback just before its own request, so each upload
        // answers its own caller and the field is cleared after that result.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                m_WarriorGameServerUploadDataCallback = callback;
                // 请求上传游戏数据
                Map<String, Object> postData = new HashMap<>();
                postData.put("uuid", WarriorGameServerLogin.getInstance().getUuid());
                postData.put("appId", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
                postData.put("data", data);
                String postDataStr = JSON.toJSONString(postData);

                // The POST goes to the same path that requestGameData reads with GET.
                httpPOST(WarriorGameServer.getInstance().getUploadGameDataUrl(), postDataStr, RequestType.UploadData);
            }
        });
    }

    /**
     * 请求游戏数据,拿到JSON格式的数据
     * @param callback 数据回调类
     */
    public void requestGameData(WarriorGameServerDataRequestCallback callback){
        // Unlike uploadGameData, this returns without calling the callback when not logged in. The
        // caller gets no result at all.
        if (isCanSendRequest() == false) {
            return;
        }
        // As for uploads, the queued handler stores the callback for its own request.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                m_RequestServerGameDataCallback = callback;
                // 请求游戏数据
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestGameData 请求数据地址：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
                }
                // The URL embeds the uuid and appId current when the handler runs.
                httpGET(WarriorGameServer.getInstance().getRequestGameDataUrl(),RequestType.RequestData);
            }
        });
    }

    /**
     * 删除线上游戏数据
     * @param callback 数据回调类
     */
    public void deleteGameData(final WarriorGameServerDataDeleteCallback callback) {
        // As in requestGameData, the callback is not invoked when the user is not logged in.
        if (isCanSendRequest() == false) {
            return;
        }
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                m_DeleteServerGameDataCallback = callback;
                // 请求删除游戏数据
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestGameData 请求数据地址：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
                }
                // Deletion uses a GET on the clear endpoint, with the uuid in the query string.
                httpGET(WarriorGameServer.getInstance().getClearGameDataUrl(),RequestType.DeleteData);
            }
        });
    }

    /**
     * Reads only the login flag; the token itself is not checked here.
     */
    private boolean isCanSendRequest() {
        if (WarriorGameServerLogin.getInstance().isLoginIn() == false) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer not login in");
            }
            return false;
        }

        return true;
    }

    /**
     * Performs a synchronous GET with 6-second timeouts and treats only status 200 as success. The
     * body text goes to requestCallback in both outcomes, and it stays empty on failure.
     */
    private void httpGET(String url, RequestType requestType) {
        boolean isSuccess = true;
        String result = "";
        HttpsURLConnection connection = null;

        try {
            URL reqURL = new URL(url);
            connection = (HttpsURLConnection)reqURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // These headers match httpPOST's, except that POST has no accept, connection or
            // user-agent entries. The token comes from the last successful login.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);

            connection.connect();
            // getResponseCode blocks until the server answers or the read timeout expires.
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

                result = sb.toString();
                Log.d(TAG, "httpGET result : " + result);
            }
            else{
                Log.d(TAG, "httpGET 访问url报错 : " + connection.getResponseCode());
                isSuccess = false;
            }
        }
        catch (Exception ex) {
            // Exceptions are logged only. The callback still fires below, with isSuccess false and
            // an empty message.
            Log.e(TAG, "httpGET" + ex.getMessage());
            isSuccess = false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached on every path, so the stored callback for this request type always receives
        // exactly one result.
        requestCallback(requestType, isSuccess, result);
    }

    /**
     * Sends postDataJson as the request body with 10-second timeouts, longer than httpGET's 6
     * seconds. It reports the 200-response body, or an empty string on failure, to
     * requestCallback.
     */
    private void httpPOST(String url, String postDataJson, RequestType requestType) {
        boolean isSuccess = true;
        String result = "";
        HttpsURLConnection connection = null;

        try {
            URL reqURL = new URL(url);
            connection = (HttpsURLConnection)reqURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // setDoOutput must be true before getOutputStream, or writing the body throws.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            OutputStream os = connection.getOutputStream();

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(postDataJson.getBytes());
            os.close();
            // getOutputStream already opened the connection, so no explicit connect call is
            // needed. This call sends the request and waits for the status.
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

                result = sb.toString();
            }
            else{
                Log.d(TAG, "httpPOST 失败! " + connection.getResponseCode());
                isSuccess = false;
            }
        }
        catch (Exception ex) {
            Log.d(TAG, "httpPOST 失败: " + ex.getMessage());
            isSuccess = false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        requestCallback(requestType, isSuccess, result);
    }

    /**
     * Runs inside the HttpThread handler that issued the request. The matching callback field must
     * have been set by that handler, because each branch dereferences it without a null check.
     */
    private void requestCallback(RequestType requestType, boolean isSuccess, String message) {
        switch (requestType) {
            case UploadData:
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "发送游戏数据! isSuccess： " + isSuccess + "  result:" + message);
                }

                if (isSuccess == true) {
                    m_WarriorGameServerUploadDataCallback.onSuccess();
                } else {
                    m_WarriorGameServerUploadDataCallback.onFailed(message);
                }

                // Nulled after every result so that a callback is not held past its one answer.
                m_WarriorGameServerUploadDataCallback = null;
                break;

            case RequestData:
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "请求数据! isSuccess： " + isSuccess + "  result:" + message);
                }

                if (isSuccess == true) {
                    // message is the raw response body, passed on without parsing.
                    m_RequestServerGameDataCallback.onSuccess(message);
                } else {
                    m_RequestServerGameDataCallback.onFailed(message);
                }

                m_RequestServerGameDataCallback = null;
                break;

            case DeleteData:
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "删除数据! ： " + message);
                }

                if (isSuccess == true) {
                    m_DeleteServerGameDataCallback.onSuccess();
                }
                else {
                    // The delete failure callback takes no argument; the response text is only
                    // logged in debug mode.
                    m_DeleteServerGameDataCallback.onFailed();
                }

                m_DeleteServerGameDataCallback = null;
            default:
                break;
        }
    }
}
