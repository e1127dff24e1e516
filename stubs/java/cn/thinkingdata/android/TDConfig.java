// Stand-in for ThinkingData analytics: TDConfig, the project (app id) and the receiver's server URL.
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

public class TDConfig {
    private static final String TAG = "ThinkingAnalytics";

    final Context m_Context;
    final String m_AppId;
    final String m_ServerUrl;

    private TDConfig(Context context, String appId, String serverUrl) {
        m_Context = context.getApplicationContext();
        m_AppId = appId;
        m_ServerUrl = serverUrl;
    }

    /** Null when the app id or the server URL is empty. */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        if (appId == null || appId.isEmpty() || serverUrl == null || serverUrl.isEmpty()) {
            Log.e(TAG, "TDConfig needs an app id and a server url");
            return null;
        }
        return new TDConfig(context, appId, serverUrl);
    }
}
