/*
 * Decides whether an interstitial ad may be shown by checking keyed rules against play durations,
 * caller-supplied spending and view counts, and cooldowns since earlier shows. init loads default
 * rules from a bundled JSON asset and then starts a worker thread that asks a lookup service for a
 * second URL; a further thread downloads rules from that URL. parseConfigWithString swaps in each
 * parsed map whole. isCanShowInterstitial runs the checks in a fixed order, stops at the first
 * refusal, and on success stores the current time in seconds in m_InterstitialShowTime. A rule
 * applies only when its "switch" equals 1, with limits in "value" or "cd".
 */
package com.talviria.configControl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorInterstitialControl {

    private static WarriorInterstitialControl m_Inst = null;
    /**
     * Set before any loading, so a second init call is ignored even if the asset read or the
     * network fetch failed the first time.
     */
    private boolean m_IsInited = false;
    private static final String TAG = "WarriorInterstitialCtrl";
    private Context m_BindContext;
    private String m_ConfigLookupUrl;

    /**
     * Volatile because worker threads replace the whole map while callers read it. Readers see
     * either the old map or the new one, never a mix. Keys are rule ids or interstitial keys;
     * inner maps hold "switch", "value" and "cd".
     */
    private volatile Map<String, Map<String, Object>> m_InterstitialConfig;
    /**
     * Maps "1001" and each shown interstitial key to the epoch second of its last approved show.
     * It lives only in memory and starts empty at init.
     */
    private Map<String, Long> m_InterstitialShowTime;

    public static WarriorInterstitialControl getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorInterstitialControl();
        }
        return m_Inst;
    }

    /**
     * Must run before isCanShowInterstitial, which returns false until then. The context is used
     * only to open the asset. interstitialConfigKey goes into the lookup query unescaped.
     */
    public void init(Context context, String interstitialConfigKey){
        if(m_IsInited){
            return;
        }
        m_IsInited = true;
        m_BindContext = context;
        m_ConfigLookupUrl = "https://config.example/ServerLink/server/getUrl4codeAndType?code=" + interstitialConfigKey + "&type=all";
        // Runs synchronously, so asset rules are in force when init returns; a later server
        // response overwrites them.
        readDefaultConfig();

        // Network work is kept off the calling thread because Android forbids network I/O on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestConfigUrl();
            }
        }).start();
    }

    private void readDefaultConfig(){
        // Both maps are created before the asset is read. If the asset is missing, the rule map
        // stays empty and every check passes.
        m_InterstitialShowTime = new HashMap<>();
        m_InterstitialConfig = new HashMap<>();
        String fileName = "interstitial_config.json";
        StringBuilder configStr = new StringBuilder();
        try {
            AssetManager assetManager = m_BindContext.getAssets();
            // Lines are joined without separators, which JSON tolerates between tokens.
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                configStr.append(line);
            }
            bf.close();
            parseConfigWithString(configStr.toString());
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, e.getMessage().toString());
        }
    }

    /**
     * Replaces the whole rule map. On a parse error or an empty body the previous map stays in use.
     * This runs on the init thread for the asset and on a worker thread for the server response.
     */
    private void parseConfigWithString(String jsonStr){
        try{
            Map<String, Map<String, Object>> config = JSON.parseObject(jsonStr, Map.class);
            if (config != null){
                m_InterstitialConfig = config;
            }
            if (WarriorGame.getInstance().getDebugMode()){
                Log.e(TAG, "interstitial Config -> " + m_InterstitialConfig.toString());
            }
        } catch (Exception e){
            Log.e(TAG, "无法解析json数据("+e.getMessage()+") -> "+jsonStr);
        }

    }

    /**
     * First step of a two-step fetch. It expects a JSON body with an integer "code" of 200 and the
     * rule URL as a string in "data".
     */
    private void requestConfigUrl(){
        HttpsURLConnection httpsURLConnection = null;
        try{
            URL url = new URL(m_ConfigLookupUrl);
            // The cast requires an https URL; any other scheme throws, and the catch below only
            // logs it.
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("accept", "*/*");
            httpsURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpsURLConnection.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.connect();
            if(httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuffer buffer = new StringBuffer();
                while((line = reader.readLine()) != null){
                    buffer.append(line);
                }
                reader.close();
                JSONObject jsonObject = JSON.parseObject(buffer.toString());
                // This application-level code is separate from the HTTP status. A missing or
                // non-integer "code" throws, and the catch below logs it.
                if((Integer)jsonObject.get("code") == 200){
                    String configUrl = (String) jsonObject.get("data");
                    if (WarriorGame.getInstance().getDebugMode()){
                        Log.e(TAG, "config url -> " + configUrl);
                    }
                    // A second thread is started from the worker; nothing waits for it, so the
                    // first connection closes independently.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestServerConfig(configUrl);
                        }
                    }).start();
                } else {
                    Log.d(TAG,"访问url报错 -> " + buffer.toString());
                }
            } else {
                Log.d(TAG,"访问url报错 : " + httpsURLConnection.getResponseCode());
            }
        } catch (Exception e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        } finally {
            if (httpsURLConnection != null){
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Second step: downloads the rule JSON and passes the body to parseConfigWithString. Any
     * non-200 status or failure leaves the current rules in place.
     */
    private void requestServerConfig(String url){
        HttpsURLConnection httpsURLConnection = null;
        try {
            URL httpsUrl = new URL(url);
            httpsURLConnection = (HttpsURLConnection) httpsUrl.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("accept", "*/*");
            httpsURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpsURLConnection.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.connect();
            if(httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpsURLConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = null;
                StringBuffer buffer = new StringBuffer();
                while((line = reader.readLine()) != null){
                    buffer.append(line);
                }
                reader.close();
                parseConfigWithString(buffer.toString());
            } else {
                Log.d(TAG,"访问url报错 : " + httpsURLConnection.getResponseCode());
            }
        } catch (Exception e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        } finally {
            if (httpsURLConnection != null){
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * The "1001" timestamp is written on every approved show, whatever the key, so this enforces a
     * minimum gap between any two shows. Example: cd 60 and last show at second 1000 gives false
     * at 1060 (60 <= 60) and true at 1061. A disabled rule or no earlier show passes.
     */
    private boolean checkCommonCD(){
        if (m_InterstitialConfig.containsKey("1001")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1001");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                if (m_InterstitialShowTime.containsKey("1001")){
                    long last_show_time = m_InterstitialShowTime.get("1001");
                    int cd = Integer.parseInt(String.valueOf(configMap.get("cd")));
                    if ((System.currentTimeMillis() / 1000) - last_show_time <= cd){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Blocks while WarriorGameInfo's launch duration is at most the "value" limit. Example: value
     * 120 blocks at 120 and passes at 121.
     */
    private boolean checkLoginDuration(){
        if (m_InterstitialConfig.containsKey("1002")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1002");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                int limitTime = Integer.parseInt(String.valueOf(configMap.get("value")));
                if (WarriorGameInfo.getInstance().getLaunchDurationTime() <= limitTime){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same comparison as checkLoginDuration, but against getLifetimeDurationWithSec.
     */
    private boolean checkLifetimeDuration(){
        if (m_InterstitialConfig.containsKey("1003")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1003");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                int limitTime = Integer.parseInt(String.valueOf(configMap.get("value")));
                if (WarriorGameInfo.getInstance().getLifetimeDurationWithSec() <= limitTime){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks once spending reaches the limit; equality counts. Example: value 4.99 refuses
     * dailyPay 4.99 and allows 4.98.
     */
    private boolean checkDailyPurchase(double dailyPay){
        if (m_InterstitialConfig.containsKey("1004")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1004");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                double limitPay = Double.parseDouble(String.valueOf(configMap.get("value")));
                if (dailyPay >= limitPay){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkLifetimePurchase(double lifetimePay){
        if (m_InterstitialConfig.containsKey("1005")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1005");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                double limitPay = Double.parseDouble(String.valueOf(configMap.get("value")));
                if (lifetimePay >= limitPay){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This and the next two checks follow the same pattern with integer limits. Example: value 3
     * refuses a count of 3 or more.
     */
    private boolean checkDailyVideo(int dailyVideoNum){
        if (m_InterstitialConfig.containsKey("1006")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1006");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                int limitVideoNum = Integer.parseInt(String.valueOf(configMap.get("value")));
                if (dailyVideoNum >= limitVideoNum){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkLifetimeVideo(int lifetimeVideoNum){
        if (m_InterstitialConfig.containsKey("1007")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1007");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                int limitVideoNum = Integer.parseInt(String.valueOf(configMap.get("value")));
                if (lifetimeVideoNum >= limitVideoNum){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkDailyInterstitial(int dailyInterNum){
        if (m_InterstitialConfig.containsKey("1008")){
            Map<String, Object> configMap = m_InterstitialConfig.get("1008");
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                int limitInterNum = Integer.parseInt(String.valueOf(configMap.get("value")));
                if (dailyInterNum >= limitInterNum){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-key cooldown. Unlike the other checks, a present rule whose switch is not 1 refuses this
     * key outright; a key with no rule passes.
     */
    private boolean checkInterstitialCD(String interstitialKey){
        if (m_InterstitialConfig.containsKey(interstitialKey)){
            Map<String, Object> configMap = m_InterstitialConfig.get(interstitialKey);
            if (Integer.parseInt(String.valueOf(configMap.get("switch"))) == 1){
                if (m_InterstitialShowTime.containsKey(interstitialKey)){
                    long last_show_time = m_InterstitialShowTime.get(interstitialKey);
                    int cd = Integer.parseInt(String.valueOf(configMap.get("cd")));
                    if ((System.currentTimeMillis() / 1000) - last_show_time <= cd){
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A true result counts as a show: it starts both cooldowns, so this should not be called just
     * to ask. Caller figures are checked only when their key is present in playerStats, which must
     * not be null. A non-numeric switch, value or figure throws out of this method.
     */
    public boolean isCanShowInterstitial(String key, Map<String, Object> playerStats){
        if (!m_IsInited){
            Log.e(TAG, "未初始化");
            return false;
        }

        // Timestamps are written only after every check below passes, so a refusal never restarts
        // a cooldown.
        if (!checkLifetimeDuration()){
            return false;
        }

        if (!checkLoginDuration()){
            return false;
        }

        // Figures are parsed through String.valueOf, so playerStats values may be numbers or
        // numeric strings.
        if (playerStats.containsKey("daily_purchase")) {
            if (!checkDailyPurchase(Double.parseDouble(String.valueOf(playerStats.get("daily_purchase"))))) {
                return false;
            }
        }

        if (playerStats.containsKey("lifetime_purchase")) {
            if (!checkLifetimePurchase(Double.parseDouble(String.valueOf(playerStats.get("lifetime_purchase"))))) {
                return false;
            }
        }

        if (playerStats.containsKey("daily_video")) {
            if (!checkDailyVideo(Integer.parseInt(String.valueOf(playerStats.get("daily_video"))))) {
                return false;
            }
        }

        if (playerStats.containsKey("lifetime_video")) {
            if (!checkLifetimeVideo(Integer.parseInt(String.valueOf(playerStats.get("lifetime_video"))))) {
                return false;
            }
        }

        if (playerStats.containsKey("daily_interstitial")) {
            if (!checkDailyInterstitial(Integer.parseInt(String.valueOf(playerStats.get("daily_interstitial"))))) {
                return false;
            }
        }

        if (!checkCommonCD()){
            return false;
        }

        if (!checkInterstitialCD(key)){
            return false;
        }

        // Both entries get the same second-resolution time. If key is "1001", the shared and
        // per-key cooldowns use one entry.
        m_InterstitialShowTime.put("1001", System.currentTimeMillis() / 1000);
        m_InterstitialShowTime.put(key, System.currentTimeMillis() / 1000);

        return true;
    }
}
