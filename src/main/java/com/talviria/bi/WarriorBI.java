/*
 * Holds the BI module singleton. init runs once: it reads the LTV config string from the game
 * config, parses it into two ordered maps and marks the module ready. event then forwards each
 * typed event and its data to WarriorStatisticsSDK, and before init it drops the event with an
 * error log. Helpers build ad-impression maps and read their "revenue" entry back as the eCPM
 * string or double. The AppsFlyer id is only stored here.
 */
package com.talviria.bi;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.talviria.core.WarriorGame;
import com.talviria.statistics.WarriorStatisticsSDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BI events, handed to the SDK's own uploader (WarriorStatisticsSDK), and the LTV config.
 * WarriorGame.init calls init when bi_enable is "1".
 */
public class WarriorBI {

    private static final String TAG = "WarriorBI";
    private static final String LTV_CONFIG_KEY = "warrior_ltv_config";

    private static WarriorBI m_Inst = null;

    /**
     * Set only after loadLtvConfig returns, so a second init is refused and event forwards only
     * once the config has been loaded.
     */
    private boolean m_IsInited = false;
    private String m_AppsFlyerId = "";

    // ltv key -> "time"(Long, 小时) 和 各国家代码/"Other" 的收益阈值(Double)
    private Map<String, Map<String, Object>> m_LtvConfig = new LinkedHashMap<>();
    // ltv key -> 广告次数 count
    private Map<String, Integer> m_LtvNumConfig = new LinkedHashMap<>();

    public static WarriorBI getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorBI();
        }
        return m_Inst;
    }

    public void init(Activity activity) {
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }
        loadLtvConfig(WarriorGame.getInstance().getGameConfig(LTV_CONFIG_KEY));
        m_IsInited = true;
    }

    /**
     * The config is one JSON object, for example
     * {"ltv_1":{"time":24,"count":3,"US":0.5,"Other":0.2}}: per LTV event its time window in
     * hours, its ad count and its revenue per country code. Absent or unparseable, both maps stay
     * empty.
     */
    private void loadLtvConfig(String configJson) {
        m_LtvConfig.clear();
        m_LtvNumConfig.clear();
        try {
            // OrderedField keeps the JSON key order, so the LinkedHashMaps hold the LTV events in
            // the order the config lists them.
            JSONObject config = JSON.parseObject(configJson, Feature.OrderedField);
            if (config == null) {
                return;
            }
            for (String ltvKey : config.keySet()) {
                JSONObject ltv = config.getJSONObject(ltvKey);
                Map<String, Object> ltvMap = new HashMap<>();
                for (String field : ltv.keySet()) {
                    // "time" becomes a Long and "count" goes to the count map instead of the
                    // event's map; every other field is read as a Double. For example
                    // {"time":24,"count":3,"US":0.5} gives {time=24, US=0.5} and count 3.
                    if (field.equals("time")) {
                        ltvMap.put(field, ltv.getLong(field));
                    } else if (field.equals("count")) {
                        m_LtvNumConfig.put(ltvKey, ltv.getInteger(field));
                    } else {
                        ltvMap.put(field, ltv.getDouble(field));
                    }
                }
                m_LtvConfig.put(ltvKey, ltvMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "ltv config error : " + e.getMessage());
            // An error part-way through leaves the earlier events in the maps, so both are cleared
            // again to keep the result all-or-nothing.
            m_LtvConfig.clear();
            m_LtvNumConfig.clear();
        }
    }

    public void setAppsFlyerId(String appsFlyerId) {
        m_AppsFlyerId = appsFlyerId;
    }

    public void event(String type, Map<String, Object> data) {
        if (!m_IsInited) {
            Log.e(TAG, "not init yet, event dropped : " + type);
            return;
        }
        WarriorStatisticsSDK.getInstance().event(type, data);
    }

    // 广告展示收益数据，revenue为单次展示收益
    public Map<String, Object> packageMaxAdImpressionData(String country, double revenue, String networkName, String adFormat) {
        Map<String, Object> data = new HashMap<>();
        data.put("country", country);
        data.put("revenue", revenue);
        data.put("network_name", networkName);
        data.put("ad_format", adFormat);
        return data;
    }

    // 单次展示收益，没有数据时为 "0"
    public String getEcpm(Map<String, Object> impressionData) {
        if (impressionData == null) {
            return "0";
        }
        // A map with revenue 0.01 gives "0.01"; a map without "revenue" gives "null", which
        // getEcpmToDouble cannot parse.
        return String.valueOf(impressionData.get("revenue"));
    }

    public Double getEcpmToDouble(Map<String, Object> impressionData) {
        // Parses the string form, so a null map gives 0.0.
        return Double.parseDouble(getEcpm(impressionData));
    }

    /**
     * Returns the map itself, so callers see the loaded config and can change it.
     */
    public Map<String, Map<String, Object>> getLtvConfig() {
        return m_LtvConfig;
    }

    public Map<String, Integer> getLtvNumConfig() {
        return m_LtvNumConfig;
    }
}
