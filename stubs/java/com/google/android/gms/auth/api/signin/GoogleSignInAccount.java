// Stand-in for Google sign-in: GoogleSignInAccount, the signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String m_Id;

    GoogleSignInAccount(String id) {
        m_Id = id;
    }

    public String getId() {
        return m_Id;
    }
}
