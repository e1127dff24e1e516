/*
 * Provides the device's Android ID for guest login, reading it once and caching it on the
 * singleton.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.provider.Settings;

public class WarriorTouristLogin {
    private static WarriorTouristLogin m_Inst = null;
    private static final String TAG = "WarriorTouristLogin";

    private boolean m_IsInited = false;

    public static WarriorTouristLogin getInstance()
    {
        if(m_Inst == null){
            m_Inst = new WarriorTouristLogin();
        }
        return m_Inst;
    }

    private String m_AndroidId = "";
    /**
     * An empty cache means the id has not been read yet. If the lookup throws, the cache stays
     * empty and the next call tries again. The finally block returns the current value in either
     * case.
     */
    public String getAndroidId(Activity activity){
        if (m_AndroidId.equals("")) {
            try {
                m_AndroidId = Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                m_AndroidId = "";
            } finally {
                return m_AndroidId;
            }
        }
        return m_AndroidId;
    }
}
