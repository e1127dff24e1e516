/*
 * Holds the game-server user id and login time that WarriorLogin passes to its caller after
 * success; both are set only in the constructor.
 */
package com.talviria.gameServer.login.bridge;

public class WarriorLoginUnifyResult {
    public WarriorLoginUnifyResult(String userId, String time){
        m_ServerUserId = userId;
        m_LoginTime = time;
    }

    public String getServerUserId(){
        return m_ServerUserId;
    }
    public String getLoginTime(){
        return m_LoginTime;
    }

    private String m_ServerUserId;
    private String m_LoginTime;

}
