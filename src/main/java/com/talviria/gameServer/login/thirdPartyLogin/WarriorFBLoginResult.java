/*
 * Holds the Facebook user id that a successful login passes to its callback.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

public class WarriorFBLoginResult
{
    private String m_UserId;

    public WarriorFBLoginResult(String userId){
        m_UserId = userId;
    }

    public String getUserId(){
        return m_UserId;
    }
}
