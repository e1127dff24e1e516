// Stand-in for Google sign-in: GoogleSignIn, the client for an activity and the account from the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status code of a sign-in that did not give an account. */
    static final int SIGN_IN_FAILED = 12500;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Succeeds when the result intent carries the account id (extra "id"), else fails with ApiException 12500. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null || id.isEmpty()) {
            return Task.forException(new ApiException(SIGN_IN_FAILED));
        }
        return Task.forResult(new GoogleSignInAccount(id));
    }
}
