/*
 * Wraps Firebase Analytics behind a lazily created shared instance. init must run once with a
 * Context before event is called. A second init only logs, and an event sent before init is logged
 * as an error and dropped.
 */
package com.talviria.firebaseAnalytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WarriorFirebaseAnalytics
{
    private static final String TAG = "Warrior fa";
    private static WarriorFirebaseAnalytics m_Inst;

    private FirebaseAnalytics m_FirebaseAnalytics;

    /**
     * Set only by init; event checks it so it never uses m_FirebaseAnalytics before it has been
     * assigned.
     */
    private boolean m_IsInited = false;

    public static WarriorFirebaseAnalytics getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorFirebaseAnalytics();
        }
        return m_Inst;
    }

    public void init(Context context)
    {
        if (m_IsInited)
        {
            Log.e(TAG, "SDK重复初始化");
            return;
        }
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        m_IsInited = true;
    }

    public void event(String eventName, Bundle param)
    {
        if (!m_IsInited)
        {
            Log.e(TAG, "SDK未初始化");
            return;
        }
        m_FirebaseAnalytics.logEvent(eventName, param);
    }
}
