package com.talviria.warriorLogin;

/**
 * 统一 登录 返回值
 */
public class WarriorLoginUnifyResult {

    /** 服务器用户Id */
    private String m_ServerUserId;
    /** 最近登录时间 */
    private String m_LoginTime;

    /**
     * 构造函数
     *
     * @param serverUserId 服务器用户Id
     * @param loginTime    最近登录时间
     */
    public WarriorLoginUnifyResult(String serverUserId, String loginTime) {
        m_ServerUserId = serverUserId;
        m_LoginTime = loginTime;
    }

    //region get 方法

    /**
     * 获取服务器用户Id
     */
    public String getServerUserId() {
        return m_ServerUserId;
    }

    /**
     * 获取 最近登录时间
     */
    public String getLoginTime() {
        return m_LoginTime;
    }

    //endregion
}
