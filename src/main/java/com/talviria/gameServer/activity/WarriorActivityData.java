/*
 * Turns one activity record from a server JSON object into public fields. Timestamps come from
 * getLongValue, which gives 0 for missing keys, so an absent time reads as 0. The "rewards" array
 * becomes content, where each group's "key" maps to its list of reward entries.
 */
package com.talviria.gameServer.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorActivityData
{
    public int instanceID; // 活动实例ID
    public int activityType; // 活动类型
    public long previewTime = 0; // 预告时间
    public long startTime = 0; // 开始时间
    public long settlementTime = 0; // 结算时间
    public long endTime = 0; // 关闭时间
    public String icon = ""; // 图标
    public String activityName = ""; // 活动名称
    public String backgroudImg = "";

    /**
     * Maps each reward group key to its list of rewards; each reward is a two-entry map with keys
     * "id" and "num", and both values are kept as strings.
     */
    public Map<String, List<Map<String, String>>> content; //活动内容

    public WarriorActivityData(JSONObject jsonObject)
    {
        instanceID = jsonObject.getIntValue("id");
        activityType = jsonObject.getIntValue("type");
        previewTime = jsonObject.getLongValue("readyTime");
        startTime = jsonObject.getLongValue("startTime");
        settlementTime = jsonObject.getLongValue("settlementTime");
        endTime = jsonObject.getLongValue("endTime");
        // getString replaces the "" defaults and yields null when the key is missing.
        icon = jsonObject.getString("iconImage");
        activityName = jsonObject.getString("name");
        backgroudImg = jsonObject.getString("bgImage");

        content = new HashMap<String, List<Map<String, String>>>();
        // Requires a "rewards" array; getJSONArray returns null when the key is absent, and
        // calling size() on null throws.
        JSONArray contentArray = jsonObject.getJSONArray("rewards");
        for (int i = 0; i < contentArray.size(); i++)
        {
            JSONObject config = contentArray.getJSONObject(i);
            String key = config.getString("key");
            JSONArray rewards = config.getJSONArray("reward");
            List<Map<String, String>> rewardList = new ArrayList<Map<String, String>>();
            for (int j = 0; j < rewards.size(); j++)
            {
                // Example: {"key":"rank1","reward":[{"id":"101","num":"5"}]} ends up as
                // content.get("rank1") = [{id=101, num=5}].
                String id = rewards.getJSONObject(j).getString("id");
                String num = rewards.getJSONObject(j).getString("num");
                Map<String, String> rewardMap = new HashMap<String, String>();
                rewardMap.put("id", id);
                rewardMap.put("num", num);
                rewardList.add(rewardMap); //里面存放id : num对
            }
            // A repeated key replaces the earlier list, so only the last group with that key is
            // kept.
            content.put(key, rewardList);
        }
    }

    @Override
    public String toString()
    {
        return "WarriorActivityData{" +
                "instanceID=" + instanceID +
                ", activityType=" + activityType +
                ", previewTime=" + previewTime +
                ", startTime=" + startTime +
                ", settlementTime=" + settlementTime +
                ", endTime=" + endTime +
                ", icon='" + icon + '\'' +
                ", activityName='" + activityName + '\'' +
                ", backgroudImg='" + backgroudImg + '\'' +
                ", content=" + content +
                '}';
    }
}
