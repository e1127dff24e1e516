/*
 * Wraps the Facebook SDK login behind one shared instance. login creates a fresh callback manager
 * and hands it to the invite module too. It registers a listener that turns the SDK result into a
 * WarriorLoginResult carrying the Facebook user id, then starts a read-permission login. The
 * hosting activity must pass its results through onActivityResult so the manager can deliver that
 * outcome. isLogged and getUserId read the SDK's current access token.
 */
package com.talviria.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talviria.invite.WarriorFacebookInvite;

import java.util.Arrays;

public class WarriorFacebookLogin {


    /** 日志标识 */
    private static final String TAG = "WarriorFacebookLogin";

    /** 句柄 */
    private static WarriorFacebookLogin m_Inst;

    /** 回调管理器 */
    private CallbackManager m_CallbackMgr;

    /** 是否初始化  */
    private boolean m_IsInited = false;

    /**
     * 获取单例
     * @return 单例
     */
    public static WarriorFacebookLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFacebookLogin();
        }
        return m_Inst;
    }

    /**
     * 回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before the first login there is no manager, so activity results that arrive then are
        // ignored.
        if (m_CallbackMgr != null) {
            m_CallbackMgr.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * 拉起登录
     *
     * @param activity Activity对象
     * @param callBack 回调函数
     */
    public void login(Activity activity, final WarriorLoginCallBack<WarriorLoginResult> callBack)
    {
        // 初始化回调管理器
        m_CallbackMgr = CallbackManager.Factory.create();
        // 分享模块设置
        WarriorFacebookInvite.getInstance().setCallbackManager(m_CallbackMgr);
        // 登录回调
        LoginManager.getInstance().registerCallback(m_CallbackMgr, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                WarriorLoginResult warriorLoginResult = new WarriorLoginResult(loginResult.getAccessToken().getUserId());
                callBack.onSuccess(warriorLoginResult);
            }

            @Override
            public void onCancel() {
                callBack.onCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                callBack.onFailed(exception.getMessage());
            }
        });
        // 拉起登录
        LoginManager.getInstance().logOut();
        // Logging out first clears the current token, so the login starts with no session instead
        // of reusing the previous account's token.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public boolean isLogged(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token that exists but has expired counts as logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * 获取用户的uid
     */
    public String getUserId(){
        if(isLogged()){
            return AccessToken.getCurrentAccessToken().getUserId();
        }
        // Returns an empty string, not null, when there is no valid token.
        return "";
    }

}
