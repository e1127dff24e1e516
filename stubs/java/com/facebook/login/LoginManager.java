// Stand-in for the Facebook SDK: LoginManager, logs in through an activity started for result and sets the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "FacebookLogin";
    /** Request code of the login activity. */
    static final int LOGIN_REQUEST_CODE = 0xface;
    /** A token is valid for 60 days. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager s_Inst = null;

    public static synchronized LoginManager getInstance() {
        if (s_Inst == null) {
            s_Inst = new LoginManager();
        }
        return s_Inst;
    }

    /**
     * The login activity answers RESULT_OK with an intent carrying the user's id (extra "user_id")
     * and, if the server gave one, the token (extra "access_token"); otherwise a new token is made.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                String userId = data == null ? null : data.getStringExtra("user_id");
                if (resultCode != Activity.RESULT_OK || userId == null || userId.isEmpty()) {
                    callback.onError(new FacebookException("login failed, result code " + resultCode));
                    return;
                }
                String token = data.getStringExtra("access_token");
                if (token == null || token.isEmpty()) {
                    token = UUID.randomUUID().toString();
                }
                AccessToken accessToken = new AccessToken(token, userId,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        Log.d(TAG, "login for result, permissions " + permissions);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
