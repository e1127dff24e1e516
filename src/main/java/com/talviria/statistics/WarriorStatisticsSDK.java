/*
 * Collects analytics events in memory and uploads them as JSON over HTTPS in batches of up to 30.
 * init fetches a server clock value on a background thread, and the upload path accepts work only
 * after that attempt has finished. A Timer posts a message every configured interval to a Handler
 * on the caller's looper. The Handler moves a batch from the pending queue into the in-flight list
 * and hands the POST to HttpThread. A failed POST puts the batch back at the head of the queue,
 * and a volatile flag allows one batch in flight at a time. The install and login helpers turn
 * attribution data and the advertising id into ordinary events.
 */
package com.talviria.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.common.WarriorEventType;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class WarriorStatisticsSDK
{
    private static final String TAG = "Warrior";
    private static WarriorStatisticsSDK m_Inst = null;

    private static String m_ServerUrl = "https://stats.example/Http10055/server/addEvent";
    private static String m_GetServerTimeUrl = "https://stats.example/Http10055/server/getDateTime";

    private String m_AppId = null;
    private String m_UserId = null;
    private String m_AppsFlyerId = null;
    /**
     * Pending events in arrival order. event() appends to it and sendEventList2Server removes from
     * the front, both under the instance lock.
     */
    private List<WarriorStatisticsEventInfo> m_EventList;
    /**
     * Holds the batch being posted. It is filled on the handler thread, then read and cleared by
     * httpPost on the HTTP thread.
     */
    private List<WarriorStatisticsEventInfo> m_CacheList;
    private boolean m_IsInited = false;
    private boolean m_IsSetUserId = false;
    /**
     * Suffix that separates events created in the same millisecond. It resets to 0 whenever a
     * batch is taken, so numbering restarts each upload cycle.
     */
    private int m_FrameNo = 0;
    /**
     * Set when a batch is handed off and cleared by httpPost. It is volatile because it is written
     * on the HTTP thread and read on the handler thread.
     */
    private volatile boolean m_IsDoingHttpPost = false;
    /**
     * Milliseconds between upload attempts. init replaces this default with the
     * statistics_upload_interval config.
     */
    private int m_UploadInterval = 1000;
    private Handler m_Handler;
    private Timer m_Timer;
    private TimerTask m_TimerTask;
    /**
     * Both clock values are in seconds. m_ServerTime is the server's reading and m_LocalTime the
     * local reading at the same moment, so their difference is the offset that getTime applies.
     */
    private long m_ServerTime = 0;
    private long m_LocalTime = 0;
    /**
     * Attribution fields sent with the install event. They start as empty strings, and
     * media_source defaults to organic until conversion data says otherwise.
     */
    private Map<String, Object> m_InstallArgs;

    /**
     * The first call creates the instance with both lists and the default install fields, so every
     * later method can assume they exist.
     */
    public static WarriorStatisticsSDK getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorStatisticsSDK();
            m_Inst.m_EventList = new ArrayList<>();
            m_Inst.m_CacheList = new ArrayList<>();
            m_Inst.GenerateInstallArgs();
        }
        return m_Inst;
    }

    private void GenerateInstallArgs() {
        m_InstallArgs = new HashMap<>();
        m_InstallArgs.put("app_id", "");
        m_InstallArgs.put("af_ad", "");
        m_InstallArgs.put("af_ad_id", "");
        m_InstallArgs.put("af_ad_set", "");
        m_InstallArgs.put("af_ad_set_id", "");
        m_InstallArgs.put("media_source", "organic");
        m_InstallArgs.put("campaign", "");
        m_InstallArgs.put("campaign_id", "");
        m_InstallArgs.put("installtime", "");
        m_InstallArgs.put("install_time_selected_timezone", "");
        m_InstallArgs.put("android_advertising_id", "");
        m_InstallArgs.put("ios_idfa", "");
        m_InstallArgs.put("app_version", "");
    }

    /**
     * Call this on a thread that has a Looper, because the Handler is bound to Looper.myLooper(),
     * which returns null otherwise. The upload callbacks then run on that thread.
     */
    public void init()
    {
        if (m_IsInited)
        {
            Log.e(TAG, "事件统计SDK重复初始化");
            return;
        }
        m_AppId = WarriorGame.getInstance().getGameConfig("statistics_app_key"); // 申请的APPID
        // Integer.parseInt throws if the config value is missing or not numeric, and this happens
        // before the clock thread or the timer is started.
        m_UploadInterval = Integer.parseInt(WarriorGame.getInstance().getGameConfig("statistics_upload_interval"));
        // The clock sync runs off the calling thread. Uploads stay blocked until it sets
        // m_IsInited, whether the request succeeds or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getServerTime();
            }
        }).start();
        m_Handler = new Handler(Looper.myLooper())
        {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                sendEventList2Server();
            }
        };
        m_Timer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts a message and leaves the
        // batching to the Handler on the looper thread.
        m_TimerTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                m_Handler.sendMessage(message);
            }
        };
        // The first tick comes after one second, then one every m_UploadInterval milliseconds.
        m_Timer.schedule(m_TimerTask, 1000, m_UploadInterval);
    }

    public void setUserId(String userId)
    {
        m_UserId = userId;
    }

    public void setAppsFlyerId(String appsFlyerId) {
        m_AppsFlyerId = appsFlyerId;
    }

    /**
     * Returns the estimated server time in seconds: the synced server value plus the local seconds
     * elapsed since the sync. For example, if the sync saw server 1000 and local 900, a call at
     * local 950 returns 1050. Before the sync both fields are 0, so it returns plain local
     * seconds.
     */
    public long getTime()
    {
        return m_ServerTime + System.currentTimeMillis() / 1000 - m_LocalTime;
    }

    /**
     * The args map is turned into a JSON string right away, so later changes to the map, such as
     * to the shared install fields, do not alter a recorded event. Null args give an empty class
     * string.
     */
    public synchronized void event(String eventName, Map<String, Object> args)
    {
        if (WarriorGame.getInstance().getDebugMode() == true)
            Log.e(TAG, "进入事件" + eventName);

        WarriorStatisticsEventInfo info = new WarriorStatisticsEventInfo();
        info.eventName = eventName;
        // The event number is the current milliseconds, an underscore and the frame counter. For
        // example, 5000 ms with counter 3 gives "5000_3".
        info.eventNo = System.currentTimeMillis() + "_" + m_FrameNo;
        if (args == null) {
            info.eventClass = "";
        } else {
            info.eventClass = JSON.toJSONString(args);
        }
        m_FrameNo++;
        m_EventList.add(info);
    }

    public synchronized void event(String eventName)
    {
        if (WarriorGame.getInstance().getDebugMode() == true)
            Log.e(TAG, "进入事件" + eventName);

        WarriorStatisticsEventInfo info = new WarriorStatisticsEventInfo();
        info.eventName = eventName;
        info.eventNo = System.currentTimeMillis() + "_" + m_FrameNo;

        info.eventClass = "";
        m_FrameNo++;
        m_EventList.add(info);
    }

    /**
     * Maps one attribution key onto the install field set. The ad, ad id, ad set and ad set id
     * fields are filled only while still empty, so when both adset and af_adset arrive, the first
     * one the key iteration reaches with a value wins. Campaign, media source and similar keys
     * overwrite. Time keys are converted to epoch seconds, and any unknown key is stored as is.
     */
    private void putInstallInfo(String key, String value) {
        if (key.equals("adgroup")) {
            String v = m_InstallArgs.get("af_ad").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad", value);
            }
        }
        else if (key.equals("adgroup_id")) {
            String v = m_InstallArgs.get("af_ad_id").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad_id", value);
            }
        }
        else if (key.equals("adset")) {
            String v = m_InstallArgs.get("af_ad_set").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad_set", value);
            }
        }
        else if (key.equals("af_adset")) {
            String v = m_InstallArgs.get("af_ad_set").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad_set", value);
            }
        }
        else if (key.equals("adset_id")) {
            String v = m_InstallArgs.get("af_ad_set_id").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad_set_id", value);
            }
        }
        else if (key.equals("af_adset_id")) {
            String v = m_InstallArgs.get("af_ad_set_id").toString();
            if (v.equals("") || v.equals("null")) {
                m_InstallArgs.put("af_ad_set_id", value);
            }
        }
        else if (key.equals("media_source")) {
            m_InstallArgs.put("media_source", value);
        }
        else if (key.equals("campaign")) {
            m_InstallArgs.put("campaign", value);
        }
        else if (key.equals("campaign_id")) {
            m_InstallArgs.put("campaign_id", value);
        }
        else if (key.equals("install_time")) {
            // Both install time fields get the same UTC-parsed seconds value, and an unparsable
            // time gives "0".
            m_InstallArgs.put("installtime", date2TimeStamp(value));
            m_InstallArgs.put("install_time_selected_timezone", date2TimeStamp(value));
        }
        else if (key.equals("advertising_id")) {
            m_InstallArgs.put("android_advertising_id", value);
        } else if (key.equals("app_id")) {
            m_InstallArgs.put("app_id", value);
        } else if (key.equals("orig_cost")) {
            m_InstallArgs.put("af_cost_value", value);
        } else if (key.equals("click_time")) {
            m_InstallArgs.put("gp_click_time", date2TimeStamp(value));
        } else {
            m_InstallArgs.put(key, value);
        }
    }

    /**
     * Does nothing unless is_first_launch is the string "true". The caller's map gets app_id and
     * app_version before the loop, so it must be mutable, and both keys then pass through
     * putInstallInfo with the rest. Null values and the text "null" are stored as empty strings.
     */
    public void installEvent(Context context, Map<String, Object> conversionData)
    {
        boolean isInstall = false;
        if (conversionData.containsKey("is_first_launch")) {
            isInstall = conversionData.get("is_first_launch").toString().equals("true");
        }
        if (!isInstall) {
            return;
        }
        conversionData.put("app_id", WarriorGame.getInstance().getGameConfig("statistics_app_id"));
        conversionData.put("app_version", WarriorUtil.GetAppVersionName(context));
        for (String attrName : conversionData.keySet())
        {
            Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            Object v = conversionData.get(attrName);
            if (v == null || conversionData.get(attrName).toString().equals("null")) {
                putInstallInfo(attrName, "");
            } else {
                putInstallInfo(attrName, conversionData.get(attrName).toString());
            }
        }
        // The event copies m_InstallArgs as JSON at this moment.
        this.event(WarriorEventType.Install, m_InstallArgs);
    }
    
    /**
     * Builds the login event on a new thread. If fetching the advertising id or any other step
     * throws, the failure is only logged and no login event is queued.
     */
    public void loginEvent(Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    Map<String, Object> loginData = new HashMap<>();
                    loginData.put("app_id", WarriorGame.getInstance().getGameConfig("statistics_app_id"));
                    loginData.put("event_time_selected_timezone", WarriorStatisticsSDK.getInstance().getTime());
                    loginData.put("android_advertising_id", gaid);
                    loginData.put("ios_idfa", "");
                    // event is synchronized, so appending from this thread does not interleave
                    // with the removal of a batch.
                    WarriorStatisticsSDK.getInstance().event(WarriorEventType.Login, loginData);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "gaid : " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "gaid : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Wraps a batch with the app key, user id and AppsFlyer id as they stand at serialization
     * time, so an id set after an event was queued still goes out with it.
     */
    public String toJsonString(List<WarriorStatisticsEventInfo> list)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("appId", m_AppId);
        map.put("userId", m_UserId);
        map.put("data", list);
        map.put("appsflyerId", m_AppsFlyerId);
        return JSON.toJSONString(map);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss.SSS" as UTC and returns whole epoch seconds as text. For
     * example, a value 100500 ms after the epoch gives "100" because the division truncates. Any
     * failure, including null input, returns "0".
     */
    private String date2TimeStamp(String date_str){
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return String.valueOf(simpleDateFormat.parse(date_str).getTime() / 1000);
        }catch (Exception e){
            return "0";
        }
    }

    /**
     * Runs on the Handler thread at each tick and shares the instance lock with event(). It
     * returns without work while the clock sync is unfinished, while a batch is in flight, or when
     * nothing is queued.
     */
    private synchronized void sendEventList2Server()
    {
        if (m_IsInited == false)
        {
            Log.e(TAG, "事件统计SDK 未初始化");
            return;
        }

        if (m_IsDoingHttpPost == true)
            return;

        if (m_EventList.size() == 0)
            return;

        m_IsDoingHttpPost = true;
        m_FrameNo = 0;

        m_CacheList.clear();
        int count = m_EventList.size();
        // Moves at most 30 events from the front. With 45 queued, 30 are sent and 15 wait for the
        // next tick.
        for (int i = 0; i < count; i++)
        {
            if (i >= 30)
                break;

            m_CacheList.add(m_EventList.remove(0));
        }

        // The POST is handed to HttpThread rather than run on the looper thread, and the flag set
        // above stays on until httpPost finishes.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                httpPost(m_ServerUrl, toJsonString(m_CacheList));
            }
        });
    }

    /**
     * Posts one batch with 10-second connect and read timeouts, and encodes the body with the
     * platform default charset through getBytes().
     */
    private void httpPost(String urlStr, String jsonData) {
        if (WarriorGame.getInstance().getDebugMode() == true)
            Log.e(TAG, jsonData);

        HttpsURLConnection conn = null;
        try {
            // 创建URL对象
            URL url = new URL(urlStr);
            // 打开连接
            conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // 将JSON数据写入请求体
            OutputStream os = conn.getOutputStream();
            os.write(jsonData.getBytes());
            os.close();

            // The batch counts as delivered once the HTTP status is 200. A non-200 "code" in the
            // response body is only logged, and the events are not requeued. The in-flight flag is
            // cleared only after the cache list, so a timer tick cannot start a batch that is then
            // cleared here.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                m_CacheList.clear();
                // 获取响应内容
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                // The code value must unbox as an int, or the cast throws. That throw goes to the
                // catch below after the batch was already cleared, so nothing is requeued, though
                // the flag is still reset.
                int code = (int)JSON.parseObject(sb.toString()).get("code");
                if (code == 200) {
                    Log.d(TAG, "发送事件成功");
                } else {
                    Log.d(TAG, "发送事件失败" + sb.toString());
                }
                m_IsDoingHttpPost = false;
            } else {
                synchronized (this) {
                    // The batch goes back to the front under the lock, so it is sent again before
                    // events that arrived later.
                    m_EventList.addAll(0, m_CacheList);
                }
                m_CacheList.clear();
                InputStream in = conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                Log.d(TAG, "发送事件失败,重新放入队列 : " + sb.toString());
                m_IsDoingHttpPost = false;
            }

        } catch (Exception e) {
            synchronized (this) {
                // Covers failures before a usable response, such as connect or write errors. The
                // batch returns to the front of the queue and the flag is released so the next
                // tick retries.
                m_EventList.addAll(0, m_CacheList);
            }
            m_CacheList.clear();
            m_IsDoingHttpPost = false;
            Log.d(TAG, "发送事件失败,重新放入队列 : " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Expects the body to be a bare number of seconds. On a non-200 status, an unparsable body or
     * any exception, both clock fields take the local time, so getTime returns local seconds.
     * m_IsInited is set on every path, which opens the upload path.
     */
    private void getServerTime()
    {
        HttpsURLConnection conn = null;
        try {
            //创建url对象
            URL url = new URL(m_GetServerTimeUrl);

            //打开连接
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);

            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 获取响应内容
                InputStream in = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                m_ServerTime = Long.parseLong(sb.toString());
                m_LocalTime = System.currentTimeMillis() / 1000;
                Log.d(TAG, "serverTime : " + m_ServerTime);
            } else {
                m_ServerTime = System.currentTimeMillis() / 1000;
                m_LocalTime = System.currentTimeMillis() / 1000;
                Log.d(TAG, "getServerTime error : " + conn.getResponseCode());
            }
            m_IsInited = true;
        } catch (Exception e) {
            m_IsDoingHttpPost = false;
            Log.d(TAG, "catch : serverTime error");
            m_ServerTime = System.currentTimeMillis() / 1000;
            m_LocalTime = System.currentTimeMillis() / 1000;
            m_IsInited = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
