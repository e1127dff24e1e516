// Stand-in for Google sign-in: GoogleSignInOptions, what the sign-in asks for (id, email).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * In this stub the default asks only for the id; the real DEFAULT_SIGN_IN also requests the
     * user's basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false);

    final boolean m_RequestId;
    final boolean m_RequestEmail;

    private GoogleSignInOptions(boolean requestId, boolean requestEmail) {
        m_RequestId = requestId;
        m_RequestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean m_RequestId;
        private boolean m_RequestEmail;

        public Builder(GoogleSignInOptions options) {
            m_RequestId = options.m_RequestId;
            m_RequestEmail = options.m_RequestEmail;
        }

        public Builder requestId() {
            m_RequestId = true;
            return this;
        }

        public Builder requestEmail() {
            m_RequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(m_RequestId, m_RequestEmail);
        }
    }
}
