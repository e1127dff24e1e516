/*
 * Collects game analytics along two paths: event() hands each event to WarriorThinkingAnalytics,
 * while a local queue of WarriorAnalyticsEventData, read back from a SQLite table, is uploaded as
 * JSON batches to a fixed HTTPS endpoint. init must run first, since every upload path checks
 * m_IsInited and the bound Activity feeds the device, version and database lookups.
 * sendEventList2Server moves up to 100 events from m_EventList into m_CacheList, then on
 * HttpThread deletes their rows and posts them; httpPost clears m_IsDoingHttpPost on every outcome
 * so the next batch can start. m_DbFields fixes the column order that the read, insert and delete
 * code all share.
 */
package com.talviria.warriorAnalytics;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class WarriorAnalytics {

    private final static String TAG = "WarriorAnalytics";
    /**
     * Created on the first getInstance call and reused after that; being static, its init state
     * lasts as long as the class stays loaded.
     */
    private static WarriorAnalytics m_Inst = null;
    public static WarriorAnalytics getInstance()
    {
        if (m_Inst == null){
            m_Inst = new WarriorAnalytics();
        }
        return m_Inst;
    }

    private String m_AppId = null;	//应用id
    private String m_UserId = null;	//客户端用户id
    private String m_AppsFlyerId = null;	//appsFlyer id

    /**
     * Receives both the active-event post and every batch sent by sendEventList2Server.
     */
    private static String m_ServerUrl = "https://verify.events-receiver.example/api/receive/verify";

    private boolean m_IsInited = false;
    private boolean m_IsSetUserId = false;

    private List<WarriorAnalyticsEventData> m_ActiveEventList;	//事件队列
    /**
     * Pending events in upload order: the head is sent first, and a batch that gets a non-200
     * status is put back at the head.
     */
    private List<WarriorAnalyticsEventData> m_EventList;	//事件队列
    /**
     * The batch currently handed to httpPost; m_IsDoingHttpPost keeps a second batch from being
     * built into it while one is out.
     */
    private List<WarriorAnalyticsEventData> m_CacheList;

    private Handler m_Handler;
    private Timer m_Timer;
    private TimerTask m_TimerTask;
    private int m_FrameNo = 0;
    private boolean m_IsDoingHttpPost = false;

    private int m_UploadInterval = 10000;	//每隔m_UploadInterval
    private String[] m_DbFields = null;
    private String m_DataTable = "warrior_analytics";
    private Activity m_BindActivity = null;		//绑定的activity

    /**
     * Opens the database against m_BindActivity, so it needs init to have set the Activity. The
     * index positions in m_DbFields are the contract: index 0 is the id column that
     * deleteEventData matches, and launchAndReadDataTable and cacheEvent2Local both map indexes 0
     * to 8 onto the same event fields.
     */
    private void createDataTable()
    {
        m_DbFields = new String[]{"id","appId","eventName","userId","deviceId","clientTime","appVersion","eventcontent", "lifeTime"};
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(m_BindActivity, WarriorSQLiteTools.DATABASE_NAME);
        Map<String, String> columnTypes = new HashMap<String, String>();
        columnTypes.put(m_DbFields[0], "varchar(20)");
        columnTypes.put(m_DbFields[1], "varchar(20)");
        columnTypes.put(m_DbFields[2], "varchar(20)");
        columnTypes.put(m_DbFields[3], "varchar(20)");
        columnTypes.put(m_DbFields[4], "varchar(20)");
        columnTypes.put(m_DbFields[5], "varchar(15)");
        columnTypes.put(m_DbFields[6], "varchar(10)");
        columnTypes.put(m_DbFields[7], "text");
        columnTypes.put(m_DbFields[8], "varchar(20)");
        WarriorSQLiteTools.getInstance().createDataTable(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, columnTypes);

        WarriorSQLiteTools.getInstance().insertColumnField(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, m_DbFields[8], "varchar(20)");
    }

    /**
     * Appends every cached row to m_EventList and leaves the queue untouched when the query
     * returns null.
     */
    private void launchAndReadDataTable()
    {
        ///读取缓存数据
        List<Map<String, String>> eventDataList = WarriorSQLiteTools.getInstance().queryData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable,  	m_DbFields, null,  	null, null, null,null, null);
        if (eventDataList == null)
        {
            return;
        }

        // Rows are appended after anything already in m_EventList, so restored events queue behind
        // those added earlier in this run.
        for (int i = 0; i < eventDataList.size(); i++)
        {
            Map<String, String> eventDataMap = eventDataList.get(i);

            // 过滤warrior_analytics表 预先存储的life_cycle_duration数据。
            if(eventDataMap.get(m_DbFields[0]).equals("life_cycle_duration"))
            {
                continue;
            }

            // Each column is copied by index, and id becomes eventNo, the value deleteEventData
            // later uses to remove the row once it is batched.
            WarriorAnalyticsEventData eventData = new WarriorAnalyticsEventData();
            eventData.eventNo = eventDataMap.get(m_DbFields[0]);
            eventData.appId = eventDataMap.get(m_DbFields[1]);
            eventData.eventName = eventDataMap.get(m_DbFields[2]);
            eventData.userId = eventDataMap.get(m_DbFields[3]);
            eventData.deviceId = eventDataMap.get(m_DbFields[4]);
            eventData.clientTime = eventDataMap.get(m_DbFields[5]);
            eventData.appVersion = eventDataMap.get(m_DbFields[6]);
            eventData.eventcontent = eventDataMap.get(m_DbFields[7]);
            eventData.lifeCycleDuration = eventDataMap.get(m_DbFields[8]);
            m_EventList.add(eventData);
        }
    }

    /**
     * Only the first call takes effect; a repeat logs and keeps the original Activity. It binds
     * the Activity used for the device id, app version and database calls and starts the
     * ThinkingData wrapper, but it opens no table and starts no upload itself.
     */
    public void init(Activity bindActivity)
    {
        if (m_IsInited)
        {
            Log.e(TAG, "事件统计SDK重复初始化");
            return;
        }
        m_IsInited = true;
        m_BindActivity = bindActivity;
        WarriorThinkingAnalytics.getInstance().init(m_BindActivity);
    }

    /**
     * Until this is set, sendEventList2Server uploads nothing; after that, the id is written into
     * queued events whose userId is null or empty when they are batched.
     */
    public void setUserId(String userId)
    {
        m_UserId = userId;
    }

    public void setAppsFlyerId(String appsFlyerId)
    {
        m_AppsFlyerId = appsFlyerId;
    }

    //获取当前时间
    private long getTime()
    {
        // Whole seconds, truncated: 1234567 ms gives 1234.
        return System.currentTimeMillis() / 1000;
    }
    public void active()
    {
        // Only checks init: it logs and returns when init has not run, and otherwise returns
        // without sending anything.
        if(!m_IsInited)
        {
            Log.e(TAG, "not init yet");
            return;
        }
        return;
    }

    /**
     * Builds a wre_active event, appends it to m_ActiveEventList and posts that whole list as a
     * JSON array, all synchronously on the caller's thread. The result is only logged, and only in
     * debug mode; nothing is retried or written to the database.
     */
    private void sendActiveEvent(){
        try {
            WarriorAnalyticsEventData eventData = new WarriorAnalyticsEventData();
            eventData.eventName = "wre_active";
            // Event number is the millisecond clock plus a fixed _1 suffix, for example 1234567_1.
            eventData.eventNo = System.currentTimeMillis() + "_" + 1;
            eventData.appId = m_AppId;
            eventData.userId = m_UserId;
            // A failing Android id lookup falls back to an empty device id instead of aborting the
            // event.
            try{
                eventData.deviceId = WarriorUtil.GetAndroidID(m_BindActivity);
            }catch (Exception e){
                eventData.deviceId = "";
            }
            eventData.clientTime = String.valueOf(getTime());
            eventData.appVersion = WarriorUtil.GetAppVersionName(m_BindActivity);
            Map<String ,String> contentMap = new HashMap<>();
            contentMap.put("active", "1");
            eventData.eventcontent = JSON.toJSONString(contentMap);
            eventData.lifeCycleDuration = String.valueOf(WarriorGameInfo.getInstance().getLifetimeDurationWithMinute());
            m_ActiveEventList.add(eventData);

            URL url = new URL(m_ServerUrl);
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream outputStream = connection.getOutputStream();
            String postStr = JSON.toJSONString(m_ActiveEventList);
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, postStr);
            }
            outputStream.write(postStr.getBytes());

            // HTTP 200 bodies are parsed as JSON and their code field picks the log line; any
            // other status reads the error stream instead.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null)
                {
                    buffer.append(line);
                }
                JSONObject obj = JSON.parseObject(buffer.toString());
                // The code value is cast straight to int, so a missing or non-integer code throws
                // and falls into the catch below.
                int resultCode = (int)obj.get("code");
                if (resultCode == 200)
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.d(TAG, "发送事件成功");
                    }
                }
                else
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.d(TAG, "发送事件失败" + buffer.toString());
                    }
                }
            }
            else
            {
                InputStream inputStream = connection.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null)
                {
                    buffer.append(line);
                }
                if(WarriorGame.getInstance().getDebugMode())
                {
                    Log.d(TAG, "发送事件失败, " + buffer.toString());
                }
            }
        }catch (Exception e){
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.d(TAG,"发送事件, " + e.getMessage());
            }
        }

    }

    // 事件统计, 只调用数数track, 不直接上报服务器
    public void event(String eventName, Map<String, Object> eventContent)
    {
        // Any exception from the wrapper, including the NullPointerException from a null
        // eventContent, is caught and logged here, so callers never see it.
        try {
            if (WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, "进入事件" + eventName);
            }

            WarriorThinkingAnalytics.getInstance().track(eventName, eventContent);
        } catch (Exception e) {
            Log.e(TAG, "event error, " + e.getMessage());
        }
    }

    //如果事件列表里面不为0,则发送事件
    private void sendEventList2Server()
    {
        // Each guard returns with no side effects: init not done, a batch already out, nothing
        // queued, or no user id yet.
        if(!m_IsInited)
        {
            Log.e(TAG, "not init yet");
            return;
        }
        if (m_IsDoingHttpPost)
        {
            return;
        }
        if (m_EventList.size() == 0)
        {
            return;
        }
        if (m_UserId == null)
        {
            return;
        }
        // The flag is set before the batch is handed off, and httpPost clears it on every outcome,
        // so calls made while a batch is out return at the guard above.
        m_IsDoingHttpPost = true;
        m_FrameNo = 0;
        //按顺序从队列头部取出最多100条事件
        m_CacheList.clear();
        int count = m_EventList.size();

        // Takes at most 100 events from the head and keeps their order: with 250 queued, 100 move
        // to m_CacheList and 150 wait for a later call.
        for (int idx = 0; idx < count && idx < 100; idx++)
        {
            if (m_EventList.size() == 0)
            {
                break;
            }
            if (m_EventList.get(0) != null)
            {
                // Blank user ids are filled at batch time with the current m_UserId, so events
                // queued before setUserId still carry the id.
                if (m_EventList.get(0).userId == null || m_EventList.get(0).userId.equals(""))
                {
                    m_EventList.get(0).userId = m_UserId;
                }

                if(m_EventList.size() > 0)
                {
                    m_CacheList.add(m_EventList.remove(0));
                }
            }
        }
        // Runs on HttpThread. The rows are deleted from the database before the post, so after a
        // non-200 response the batch exists only in m_EventList in memory, and after an exception
        // it is dropped.
        HttpThread.getInstance().addHandler(new com.talviria.thread.Handler(){
            @Override
            public void action() {
                deleteEventData(m_CacheList);
                httpPost(m_ServerUrl, JSON.toJSONString(m_CacheList));
            }
        });
    }

    /**
     * Writes postData as the JSON body. Every outcome clears m_IsDoingHttpPost and empties
     * m_CacheList. On HTTP 200 the batch counts as sent even when the body's code is not 200,
     * since that code is only logged.
     */
    private void httpPost(String urlStr, String postData)
    {
        if(WarriorGame.getInstance().getDebugMode())
        {
            Log.e(TAG, postData);
        }
        try
        {
            URL url = new URL(urlStr);
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                m_IsDoingHttpPost = false;
                m_CacheList.clear();
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null)
                {
                    buffer.append(line);
                }
                JSONObject obj = JSON.parseObject(buffer.toString());
                int resultCode = (int)obj.get("code");
                if (resultCode == 200)
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.d(TAG , "发送事件成功");
                    }
                }
                else
                {
                    if(WarriorGame.getInstance().getDebugMode())
                    {
                        Log.d(TAG , "发送事件失败" + buffer.toString());
                    }
                }
            }
            else
            {
                m_IsDoingHttpPost = false;
                // Inserting at index 0 keeps the failed batch ahead of events queued meanwhile, so
                // the next sendEventList2Server call resends it first.
                m_EventList.addAll(0, m_CacheList);
                m_CacheList.clear();
                InputStream inputStream = connection.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null)
                {
                    buffer.append(line);
                }
                Log.d(TAG, "发送事件失败,不再重新放入队列 : " + buffer.toString());
            }
        }catch (Exception e){
            m_IsDoingHttpPost = false;
            m_CacheList.clear();
            Log.d(TAG,"发送事件失败,不再重新放入队列 : " + e.getMessage());
        }
    }

    /**
     * Inserts one event as a table row using the same m_DbFields index order the reader uses, so a
     * row written here reads back into the same fields.
     */
    private void cacheEvent2Local(WarriorAnalyticsEventData eventValue)
    {
        ContentValues values = new ContentValues();
        values.put(m_DbFields[0], eventValue.eventNo);
        values.put(m_DbFields[1], eventValue.appId);
        values.put(m_DbFields[2], eventValue.eventName);
        values.put(m_DbFields[3], eventValue.userId);
        values.put(m_DbFields[4], eventValue.deviceId);
        values.put(m_DbFields[5], eventValue.clientTime);
        values.put(m_DbFields[6], eventValue.appVersion);
        values.put(m_DbFields[7], eventValue.eventcontent);
        values.put(m_DbFields[8], eventValue.lifeCycleDuration);
        WarriorSQLiteTools.getInstance().insertData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, values);
    }

    private void deleteEventData(List<WarriorAnalyticsEventData> list)
    {
        // Builds one DELETE that matches each event's eventNo against id: two events numbered a_1
        // and b_1 give DELETE FROM warrior_analytics where id in ('a_1','b_1').
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(m_DataTable);
        sb.append(" where ");
        sb.append("id");
        sb.append(" in (");

        boolean first = true;
        for (int i=0;i<list.size();i++)
        {
            // The first flag puts a comma before every id except the first, so separators fall
            // only between ids.
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(",");
            }
            sb.append("'");
            sb.append(list.get(i).eventNo);
            sb.append("'");
        }
        sb.append(")");
        WarriorSQLiteTools.getInstance().deleteDataBySql(WarriorSQLiteTools.DATABASE_NAME, sb.toString());
    }
}
