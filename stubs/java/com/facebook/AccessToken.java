// Stand-in for the Facebook SDK: AccessToken, the logged-in user's token; the login flow sets the current one.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken s_Current = null;

    private final String m_Token;
    private final String m_UserId;
    private final Date m_Expires;

    public AccessToken(String token, String userId, Date expires) {
        m_Token = token;
        m_UserId = userId;
        m_Expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return s_Current;
    }

    /** Set by a finished login, cleared (null) by logging out. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        s_Current = token;
    }

    public boolean isExpired() {
        return !new Date().before(m_Expires);
    }

    public String getUserId() {
        return m_UserId;
    }

    public String getToken() {
        return m_Token;
    }
}
