// Stand-in for Firebase Analytics: each event is logged, one line, under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics m_Inst = null;

    public static FirebaseAnalytics getInstance(Context context) {
        if (m_Inst == null) {
            m_Inst = new FirebaseAnalytics();
        }
        return m_Inst;
    }

    public void logEvent(String name, Bundle params) {
        // Sorted by key, so the line reads the same each time.
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.d(TAG, "logEvent " + name + " " + values);
    }
}
