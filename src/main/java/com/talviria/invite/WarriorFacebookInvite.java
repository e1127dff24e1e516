/*
 * Wraps Facebook game requests. invite shows a GameRequestDialog and forwards its outcome to an
 * InviteCallback. getRecommenders fetches the user's pending app requests from the Graph API on a
 * new thread and collects each request's data and id. deleteRecommendersData then issues a Graph
 * delete for every id that fetch saved. m_RequestIDList is the state shared between fetch and
 * delete. All three public actions first require a Facebook login, and setCallbackManager must be
 * called before the first invite because the dialog registers with that manager only once.
 */
package com.talviria.invite;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.share.model.GameRequestContent;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorFacebookInvite {
    private static final String TAG = "Warrior FacebookInvite";
    private static WarriorFacebookInvite m_Inst = null;
    /**
     * Created on the first invite with that call's activity and reused afterwards, so later
     * invites show through the dialog bound to the first activity.
     */
    private GameRequestDialog m_RequestDialog = null;
    private CallbackManager m_CallbackManager = null;
    /**
     * Set by getRecommenders and nulled after each delivery.
     */
    private GetRecommenderCallback<GetRecommenderResult> m_GetRecommenderCallback = null;
    /**
     * Replaced on every invite; the dialog listener reads it when a result arrives, so results go
     * to the most recent caller.
     */
    private InviteCallback m_InviteCallback = null;
    /**
     * Request ids from the most recent fetch whose response had a data array; read by
     * deleteRecommendersData.
     */
    private List<String> m_RequestIDList = new ArrayList<>();

    public static WarriorFacebookInvite getInstance() {
        if (m_Inst == null) m_Inst = new WarriorFacebookInvite();
        return m_Inst;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        m_CallbackManager = callbackManager;
    }

    private void registerCallback(Activity activity) {
        m_RequestDialog = new GameRequestDialog(activity);
        // The listener reads m_InviteCallback at result time rather than capturing a callback,
        // which lets one registration serve every invite.
        m_RequestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Log.e(TAG, "邀请成功：" + result.getRequestRecipients().toString());
                Log.e(TAG, "邀请requestId ：" + result.getRequestId());
                m_InviteCallback.onSuccess();
            }

            @Override
            public void onCancel() {
                m_InviteCallback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "邀请失败:" + error.toString());
                m_InviteCallback.onFailed();
            }
        });
    }

    public void invite(Activity activity, String message, Map<String, String> data, InviteCallback callback) {
        if (WarriorFacebookLogin.getInstance().isLogged() == false) {
            Log.d(TAG, "please login with facebook first");
            callback.onFailed();
            return;
        }
        if (m_RequestDialog == null) {
            registerCallback(activity);
        }

        m_InviteCallback = callback;
        // The map becomes the request's JSON data string, which getRecommenders later reads from
        // each request's data field.
        String _extraData = JSON.toJSONString(data);
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setData(_extraData)
                .build();

        m_RequestDialog.show(content);

    }

    public synchronized void getRecommenders(GetRecommenderCallback<GetRecommenderResult> callback) {
        m_GetRecommenderCallback = callback;
        // When not logged in, failure is reported synchronously on the caller's thread with an
        // empty result.
        if (WarriorFacebookLogin.getInstance().isLogged() == false) {
            Log.d(TAG, "please login with facebook first");
            requestRecommenderCallback(false, "");
            return;
        }

        String _urlStr = "https://graph.facebook.com/me/apprequests?access_token=" + AccessToken.getCurrentAccessToken().getToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is delivered on this background thread, not on the UI thread, to the
                // callback of the call that started this fetch.
                httpRequestGet(_urlStr, (bResult, result) -> {
                    // Locks on the same monitor as the synchronized methods. Another
                    // getRecommenders call may have replaced or nulled the field meanwhile, so it
                    // is set again to this call's callback before delivery.
                    synchronized (WarriorFacebookInvite.this) {
                        m_GetRecommenderCallback = callback;
                        requestRecommenderCallback(bResult, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Reports success whenever the HTTP fetch succeeded, even with no data key, in which case the
     * list is empty. For example, {"data":[{"id":"r1","data":"x"}]} yields recommenders ["x"] and
     * saved ids ["r1"].
     */
    private void requestRecommenderCallback(boolean result, String data) {
        List<String> _recommenders = new ArrayList<>();
        GetRecommenderResult _recommenderResult = new GetRecommenderResult();

        if (result) {
            JSONObject _result = JSON.parseObject(data);
            if (_result.containsKey("data")) {
                JSONArray _data = _result.getJSONArray("data");
                // The id list is cleared only when a data array is present, so a response without
                // one leaves earlier ids in place.
                m_RequestIDList.clear();
                for (int i = 0; i < _data.size(); i++) {
                    JSONObject _recommendersData = _data.getJSONObject(i);
                    _recommenders.add(_recommendersData.getString("data"));
                    m_RequestIDList.add(_recommendersData.getString("id"));
                }
            }

            _recommenderResult.result = true;
            _recommenderResult.recommenders = _recommenders;
            m_GetRecommenderCallback.onSuccess(_recommenderResult);
        }
        else {
            _recommenderResult.result = false;
            m_GetRecommenderCallback.onFailed(_recommenderResult);
        }

        // Cleared after delivery so each callback is called at most once per fetch.
        m_GetRecommenderCallback = null;

    }

    //删除邀请人邀请的数据
    public synchronized void deleteRecommendersData() {
        if (WarriorFacebookLogin.getInstance().isLogged() == false) {
            Log.d(TAG, "please login with facebook first");
            return;
        }

        AccessToken _accessToken = AccessToken.getCurrentAccessToken();
        for (int i = 0; i < m_RequestIDList.size(); i++) {
            String _url = "https://graph.facebook.com/" + m_RequestIDList.get(i) + "?method=delete&access_token=" + _accessToken.getToken();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    httpRequestGet(_url, null);
                }
            }).start();
        }
    }

    /**
     * Runs synchronously on the calling thread; cb may be null. cb receives the body on HTTP 200,
     * "" on any other status, or the exception message, possibly null, on an exception.
     */
    private void httpRequestGet(String urlStr, IRequestCallback cb) {
        HttpsURLConnection urlConn = null;
        try {
            URL url = new URL(urlStr);
            urlConn = (HttpsURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("accept", "*/*");
            urlConn.setRequestProperty("connection", "Keep-Alive");
            urlConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);
            //建立实际的连接
            urlConn.connect();
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer str_result = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    str_result.append(line);
                }
                br.close();

                if (cb != null) cb.onResponse(true, str_result.toString());
            } else {
                Log.d(TAG, "访问url报错 : " + urlConn.getResponseCode());
                if (cb != null) cb.onResponse(false, "");
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            if (cb != null) cb.onResponse(false, e.getMessage());
        } finally {
            if (urlConn != null) urlConn.disconnect();
        }

        return;
    }

    /**
     * Receives the outcome of httpRequestGet: true with the body, or false with "" or an exception
     * message.
     */
    public interface IRequestCallback {
        public void onResponse(boolean result, String arg);
    }
}
