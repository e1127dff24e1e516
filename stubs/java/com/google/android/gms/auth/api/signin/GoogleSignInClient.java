// Stand-in for Google sign-in: GoogleSignInClient, makes the intent that opens the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    /** Action of the sign-in screen's intent. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions m_Options;

    GoogleSignInClient(GoogleSignInOptions options) {
        m_Options = options;
    }

    /** The screen answers with an intent whose extra "id" names the account. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("request_id", m_Options.m_RequestId);
        intent.putExtra("request_email", m_Options.m_RequestEmail);
        return intent;
    }
}
