/*
 * Holds the reviewVersion, updateUrl and gameServerUrl strings read from a JSON object. Any parse
 * error is silently swallowed.
 */
package com.talviria.gameServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class WarriorGameServerDynamicParamResult {
    private String m_ReviewVersion;
    private String m_UpdateUrl;
    private String m_GameServerUrl;

    /**
     * Package-private. Missing keys and unparsable input leave the matching fields null.
     */
    WarriorGameServerDynamicParamResult(String jsonStr) {
        try{
            JSONObject jsonObj = JSON.parseObject(jsonStr);
            m_ReviewVersion = jsonObj.getString("reviewVersion");
            m_UpdateUrl = jsonObj.getString("updateUrl");
            m_GameServerUrl = jsonObj.getString("gameServerUrl");
        }catch (Exception ex){

        }
    }

    public String getReviewVersion() {
        return m_ReviewVersion;
    }

    public String getUpdateUrl() {
        return m_UpdateUrl;
    }

    public String getGameServerUrl() {
        return m_GameServerUrl;
    }
}
