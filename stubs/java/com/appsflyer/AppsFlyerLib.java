// Stand-in for AppsFlyer's AppsFlyerLib: a stable per-device AppsFlyer id kept in SharedPreferences;
// start and in-app events are logged, one line each, under the tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final String PREFS_NAME = "appsflyer_stand_in";
    private static final String KEY_UID = "uid";
    private static AppsFlyerLib m_Inst = null;

    public static AppsFlyerLib getInstance() {
        if (m_Inst == null) {
            m_Inst = new AppsFlyerLib();
        }
        return m_Inst;
    }

    // Made on the first call on a device, then read back.
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }

    public void start(Context context) {
        Log.d(TAG, "start " + getAppsFlyerUID(context));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Sorted by key, so the line reads the same each time.
        Log.d(TAG, "logEvent " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }
}
