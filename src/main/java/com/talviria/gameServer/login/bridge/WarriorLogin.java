/*
 * Runs a full login for the chosen account type and reports the outcome to the caller's callback.
 * login records the type and callback, then checks that the server's dynamic request has finished.
 * It then gets an identifier: the Android id for tourists, or the id from the Facebook or Google
 * login. That identifier goes to WarriorGameServerLogin as "code", and the result reaches the
 * callback as a WarriorLoginUnifyResult or an error code. Each step also sends a "login" analytics
 * event labelled with the current login type.
 */
package com.talviria.gameServer.login.bridge;

import android.app.Activity;
import android.util.Log;

import com.talviria.common.WarriorLoginType;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.WarriorGameServerLoginCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFBLoginResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorGoogleLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorLogin {

    private static final String TAG = "WarriorLogin";

    /**
     * Type from the latest login call; it labels every analytics event, including ones sent later
     * by async callbacks.
     */
    private int m_CurrentLoginType;

    /**
     * volatile makes a write here visible to callbacks on other threads; login sets it, and
     * delivering a result clears it.
     */
    private volatile WarriorLoginCallBack<WarriorLoginUnifyResult> m_WarriorLoginCallBack;

    private static WarriorLogin m_Inst;

    public WarriorLogin(){
        m_CurrentLoginType = 0;
    }

    public static WarriorLogin getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorLogin();
        }

        return m_Inst;
    }

    public void login(final Activity activity, int loginType, WarriorLoginCallBack<WarriorLoginUnifyResult> callBack){

        m_CurrentLoginType = loginType;
        m_WarriorLoginCallBack = callBack;

        // Fails with "1000" before any analytics event or provider login.
        if(!WarriorGameServer.getInstance().isRequestDynamicFinish())
        {
            m_WarriorLoginCallBack.onFailed("1000");
            return;
        }

        event2WarriorAnalytics(11);

        try
        {
            // Each branch either reaches loginGameServer or fails the callback; an unknown type
            // gives "1001".
            if(loginType == WarriorLoginType.Tourist){

                String uniqueId = WarriorTouristLogin.getInstance().getAndroidId(activity);

                event2WarriorAnalytics(12);

                loginGameServer(uniqueId);
            }
            else if(loginType == WarriorLoginType.Facebook)
            {
                WarriorFacebookLogin.getInstance().login(activity, new WarriorLoginCallBack<WarriorFBLoginResult>() {
                    @Override
                    public void onSuccess(WarriorFBLoginResult result) {

                        event2WarriorAnalytics(12);

                        loginGameServer(result.getUserId());
                    }

                    @Override
                    public void onFailed(String error) {

                        // Error "1004" is counted as result 14, any other error as 13.
                        if(error.equals("1004")){
                            event2WarriorAnalytics(14);
                        }
                        else{
                            event2WarriorAnalytics(13);
                        }

                        // Skips the report when no callback is pending, for example after a
                        // finished server login has cleared it.
                        if(m_WarriorLoginCallBack == null){
                            return;
                        }

                        m_WarriorLoginCallBack.onFailed(error);
                        // Cleared so that this callback cannot be answered a second time.
                        m_WarriorLoginCallBack = null;
                    }
                });
            }
            else if(loginType == WarriorLoginType.Google)
            {
                WarriorGoogleLogin.getInstance().login(activity, new WarriorLoginCallBack<String>() {
                    @Override
                    public void onSuccess(String result) {
                        event2WarriorAnalytics(12);
                        loginGameServer(result);
                    }

                    @Override
                    public void onFailed(String error) {

                        if(error.equals("1004")){
                            event2WarriorAnalytics(14);
                        }
                        else{
                            event2WarriorAnalytics(13);
                        }

                        if(m_WarriorLoginCallBack == null){
                            return;
                        }

                        m_WarriorLoginCallBack.onFailed(error);
                        m_WarriorLoginCallBack = null;
                    }
                });
            }
            else {
                m_WarriorLoginCallBack.onFailed("1001");
            }
        }
        catch (Exception excp)
        {
            // An exception here is only logged; the callback is not told of it.
            Log.e(TAG, "login error -> " + excp.getMessage());
        }
    }

    private void loginGameServer(String code){

        Map<String, Object> param = new HashMap<>();
        param.put("code", code);
        // Only "code" varies; the share and scene fields are always sent as "0".
        param.put("shareType", "0");
        param.put("shareFromUuid", "0");
        param.put("shareFromImage", "0");
        param.put("sceneId", "0");

        // These callbacks run on the HTTP thread. They answer the login that sent this request and
        // clear m_WarriorLoginCallBack only if no newer login has replaced it.
        final WarriorLoginCallBack<WarriorLoginUnifyResult> callBack = m_WarriorLoginCallBack;
        WarriorGameServerLogin.getInstance().login(param, new WarriorGameServerLoginCallback() {
            @Override
            public void onSuccess(String userId, String loginTime) {

                event2WarriorAnalytics(1);

                WarriorLoginUnifyResult loginUnifyResult = new WarriorLoginUnifyResult(userId, loginTime);
                callBack.onSuccess(loginUnifyResult);

                // The server user id is also stored as an analytics user property.
                eventUserId2ThinkingData(userId);

                if(m_WarriorLoginCallBack == callBack){
                    m_WarriorLoginCallBack = null;
                }
            }

            @Override
            public void onFailed(String error) {

                event2WarriorAnalytics(0);

                Log.e(TAG,String.valueOf(error));
                // In the shown code the error here is always "1003", the only code
                // WarriorGameServerLogin passes to onFailed.
                callBack.onFailed(error);
                if(m_WarriorLoginCallBack == callBack){
                    m_WarriorLoginCallBack = null;
                }
            }
        });
    }

    /** Facebook and Google logins are reported by name, every other type as "游客". */
    private String loginTypeLabel(){
        return m_CurrentLoginType == WarriorLoginType.Facebook ? "facebook"
                : m_CurrentLoginType == WarriorLoginType.Google ? "google" : "游客";
    }

    /**
     * Results sent through here: 11 at start, 12 once an identifier is obtained, 13 or 14 on
     * provider failure, 1 or 0 for the server login.
     */
    private void event2WarriorAnalytics(int loginResult){

        String loginType = loginTypeLabel();

        Map<String, Object> prop = new HashMap<>();
        prop.put("login_type",loginType);
        prop.put("login_result",loginResult);

        WarriorAnalytics.getInstance().event("login",prop);
    }

    /**
     * Public so that WarriorGameServerLogin can report HTTP failures (21 and 22) with their
     * reason.
     */
    public void event2WarriorAnalytics2(int loginResult, String error){

        String loginType = loginTypeLabel();

        Map<String, Object> prop = new HashMap<>();
        prop.put("login_type",loginType);
        prop.put("login_result",loginResult);
        prop.put("error_reason", error);

        WarriorAnalytics.getInstance().event("login",prop);
    }

    public void eventUserId2ThinkingData(String userId){

        try {
            JSONObject properties = new JSONObject();
            properties.put("warrior_game_server_user_id", userId);
            // USER_SET stores the server user id as a user property; a JSONException is only
            // logged.
            WarriorThinkingAnalytics.getInstance().setUserProperties(WarriorThinkingAnalytics.USER_SET, properties);

        }catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
