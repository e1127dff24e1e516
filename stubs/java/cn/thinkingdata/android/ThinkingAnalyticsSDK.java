// Stand-in for ThinkingData analytics: ThinkingAnalyticsSDK, a small working replacement. It keeps
// a device id per device, a distinct id set by identify, and sends each event (track, auto-tracked
// install/start) and user property change (user_add, user_set, user_setOnce) as JSON, one HTTP
// POST each to <server url>/sync, on one background thread; a failed send only logs.
// Body: {"#app_id": ..., "data": [{"#type", "#event_name" (events), "#time", "#distinct_id",
// "#device_id", "properties": {...}}]}.
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalytics";
    private static final String PREFS = "thinking_analytics";

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_CRASH
    }

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    private final TDConfig m_Config;
    private final SharedPreferences m_Prefs;
    private final String m_DeviceId;
    private volatile String m_DistinctId;
    private volatile DynamicSuperPropertiesTracker m_DynamicTracker = null;
    private final ExecutorService m_Sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ThinkingAnalyticsSender");
        thread.setDaemon(true);
        return thread;
    });

    private ThinkingAnalyticsSDK(TDConfig config) {
        m_Config = config;
        m_Prefs = config.m_Context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = m_Prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            m_Prefs.edit().putString("device_id", deviceId).apply();
        }
        m_DeviceId = deviceId;
        m_DistinctId = deviceId;
    }

    /** Null without a config. */
    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        if (config == null) {
            return null;
        }
        // A new instance on every call in this stub; ThinkingData's SDK keeps one instance per app
        // id and returns it again.
        return new ThinkingAnalyticsSDK(config);
    }

    public String getDeviceId() {
        return m_DeviceId;
    }

    public void identify(String distinctId) {
        m_DistinctId = distinctId;
    }

    /** Install is tracked once per device and start at once; end and crash are only noted. */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        Log.d(TAG, "auto track " + eventTypes);
        if (eventTypes.contains(AutoTrackEventType.APP_INSTALL) && !m_Prefs.getBoolean("install_tracked", false)) {
            m_Prefs.edit().putBoolean("install_tracked", true).apply();
            track("ta_app_install", new JSONObject());
        }
        if (eventTypes.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start", new JSONObject());
        }
    }

    public void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        m_DynamicTracker = tracker;
    }

    /** The event's properties go over the dynamic super properties taken now. */
    public void track(String eventName, JSONObject properties) {
        try {
            JSONObject all = new JSONObject();
            DynamicSuperPropertiesTracker tracker = m_DynamicTracker;
            if (tracker != null) {
                putAll(all, tracker.getDynamicSuperProperties());
            }
            putAll(all, properties);
            JSONObject record = record("track", all);
            record.put("#event_name", eventName);
            send(record);
        } catch (JSONException e) {
            Log.e(TAG, "track " + eventName + " failed: " + e.getMessage());
        }
    }

    public void user_add(JSONObject properties) {
        sendUser("user_add", properties);
    }

    public void user_set(JSONObject properties) {
        sendUser("user_set", properties);
    }

    public void user_setOnce(JSONObject properties) {
        sendUser("user_setOnce", properties);
    }

    private void sendUser(String type, JSONObject properties) {
        try {
            JSONObject copy = new JSONObject();
            putAll(copy, properties);
            send(record(type, copy));
        } catch (JSONException e) {
            Log.e(TAG, type + " failed: " + e.getMessage());
        }
    }

    private static void putAll(JSONObject dst, JSONObject src) throws JSONException {
        if (src == null) {
            return;
        }
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dst.put(key, src.get(key));
        }
    }

    private JSONObject record(String type, JSONObject properties) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("#type", type);
        record.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        record.put("#distinct_id", m_DistinctId);
        record.put("#device_id", m_DeviceId);
        record.put("properties", properties);
        return record;
    }

    private void send(JSONObject record) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("#app_id", m_Config.m_AppId);
        body.put("data", new JSONArray().put(record));
        Log.d(TAG, "send " + body);
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        final String type = record.getString("#type");
        // Posts each record at once in this stub, unlike ThinkingData's SDK, which stores records
        // and flushes them to the server in batches.
        m_Sender.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(m_Config.m_ServerUrl + "/sync").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code / 100 != 2) {
                    Log.e(TAG, "send " + type + " failed: HTTP " + code);
                }
            } catch (Exception e) {
                Log.e(TAG, "send " + type + " failed: " + e);
            }
        });
    }
}
