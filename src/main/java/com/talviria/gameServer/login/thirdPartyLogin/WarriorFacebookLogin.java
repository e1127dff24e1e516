/*
 * Runs Facebook login through the SDK's LoginManager and reports the user id or a failure code to
 * a WarriorLoginCallBack. login creates a fresh CallbackManager, shares it with the invite feature
 * and registers the result handlers. It then logs out and starts a read-permission login. The host
 * activity must pass its results to onActivityResult so the manager can dispatch them to those
 * handlers. isLogged and getUserId read the SDK's current access token directly.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talviria.invite.WarriorFacebookInvite;

import java.util.Arrays;

public class WarriorFacebookLogin {
    private static WarriorFacebookLogin m_Inst = null;
    private static final String TAG = "WarriorFacebookLogin";
    private boolean m_IsInited = false;

    private CallbackManager m_CallbackMgr = null;

    /**
     * The shared instance is created on the first call and reused afterwards.
     */
    public static WarriorFacebookLogin getInstance()
    {
        if(m_Inst == null){
            m_Inst = new WarriorFacebookLogin();
        }
        return m_Inst;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive before any login has created the manager are ignored.
        if(m_CallbackMgr != null){
            m_CallbackMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(final Activity activity, final WarriorLoginCallBack<WarriorFBLoginResult> callBack)
    {
        // Each login creates a new manager that replaces the previous one. The invite feature gets
        // the same manager, so its results pass through it as well.
        m_CallbackMgr = CallbackManager.Factory.create();
        WarriorFacebookInvite.getInstance().setCallbackManager(m_CallbackMgr);

        LoginManager.getInstance().registerCallback(m_CallbackMgr, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                //获取用户ID
                WarriorFBLoginResult result = new WarriorFBLoginResult(
                        loginResult.getAccessToken().getUserId()
                );
                callBack.onSuccess(result);
            }

            @Override
            public void onCancel() {
                // A user cancel is reported as 1004. An SDK error is logged and then reported as
                // 1002.
                callBack.onFailed("1004");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, e.getMessage());
                callBack.onFailed("1002");
            }
        });
        // Logging out first clears the current token, so the login does not reuse the previous
        // session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public boolean isLogged()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token that is present but expired counts as not logged in.
        return accessToken != null && !accessToken.isExpired();
    }

    public String getUserId()
    {
        if(isLogged())
            return AccessToken.getCurrentAccessToken().getUserId();
        // With no valid token this returns an empty string, not null.
        return "";
    }
}
