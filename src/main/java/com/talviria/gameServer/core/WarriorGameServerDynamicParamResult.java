/*
 * Reads reviewVersion, updateUrl and gameServerUrl from a JSON string into fields exposed by
 * getters. Any key missing from the JSON leaves its field null. The constructor swallows every
 * parse exception, so callers never see one and must check each getter for null instead.
 */
package com.talviria.gameServer.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class WarriorGameServerDynamicParamResult
{
    private String m_ReviewVersion;
    private String m_UpdateUrl;
    private String m_GameServerUrl;

    /**
     * Package-private, so only classes in com.talviria.gameServer.core can create a result.
     */
    WarriorGameServerDynamicParamResult(String result)
    {
        try
        {
            JSONObject json = JSON.parseObject(result);

            m_ReviewVersion = json.getString("reviewVersion");
            m_UpdateUrl = json.getString("updateUrl");
            m_GameServerUrl = json.getString("gameServerUrl");
        }
        catch (Exception e)
        {
            // malformed json leaves the fields null
        }
    }

    public String getReviewVersion()
    {
        return m_ReviewVersion;
    }

    public String getUpdateUrl()
    {
        return m_UpdateUrl;
    }

    public String getGameServerUrl()
    {
        return m_GameServerUrl;
    }
}
