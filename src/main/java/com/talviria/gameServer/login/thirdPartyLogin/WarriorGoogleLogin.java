/*
 * Runs Google Sign-In by launching the Play services sign-in activity and turning its result into
 * the account id or a failure code. login stores the callback and starts the activity with
 * RC_SIGN_IN. The host activity must forward its result to onActivityResult. That method either
 * reports cancel or failure directly, or hands the returned task to handleSignInResult. The stored
 * callback is used once and cleared after each handled result.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class WarriorGoogleLogin {
    private static WarriorGoogleLogin m_Inst = null;
    private static final String TAG = "WarriorGoogleLogin";

    private boolean m_IsInited = false;

    /**
     * Request code that marks the sign-in activity's result; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int RC_SIGN_IN = 233333;
    /**
     * Holds the callback between login and the matching result. Only one sign-in can be pending,
     * since a second login overwrites it.
     */
    private WarriorLoginCallBack<String> m_loginCallback = null;

    public static WarriorGoogleLogin getInstance()
    {
        if(m_Inst == null){
            m_Inst = new WarriorGoogleLogin();
        }
        return m_Inst;
    }

    public void login(final Activity activity, final WarriorLoginCallBack<String> callBack)
    {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail().build();
        m_loginCallback = callBack;
        //登录谷歌账号
        Intent signInIntent = GoogleSignIn.getClient(activity, gso).getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == RC_SIGN_IN) {
            Log.e(TAG, "resultCode : " + resultCode);
            // Cancel reports 1004, as the Facebook login does. Any result other than OK or cancel
            // reports 13.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("1004");
                }
                Log.e(TAG, "onActivityResult: sign cancel");
            } else if (resultCode == Activity.RESULT_OK) {
                // getSignedInAccountFromIntent yields a finished task, so handleSignInResult can
                // read it without waiting.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("13");
                }
                Log.e(TAG, "onActivityResult: sign failed");
            }
            // Clearing here keeps a repeated result with the same request code from reaching the
            // callback again. After handleSignInResult it is already null.
            m_loginCallback = null;
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws the ApiException when sign-in failed. The catch block then logs the
            // status code and reports 13.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            if (account != null) {
                if(m_loginCallback != null)
                {
                    // Success passes the account id, which login asked for through requestId().
                    m_loginCallback.onSuccess(account.getId());
                }
            }
            else {
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("13");
                }
                Log.e(TAG, "handleSignInResult: account is null");
            }
            m_loginCallback = null;
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
            if(m_loginCallback != null)
            {
                m_loginCallback.onFailed("13");
            }
            m_loginCallback = null;
        }
    }
}
