/*
 * Uploads the device's FCM registration token to a push registration endpoint, along with the app
 * id and the id set through setAppsFlyerId. init reads the app id from the game config once, and
 * setAppsFlyerId stores the other id. Both should be called before sendToken2Server, because
 * sendMsg formats whatever the fields hold at that moment, and String.format writes a null field
 * as the text "null". sendToken2Server queues the work on HttpThread, where sendMsg makes a
 * blocking GET and only logs the outcome.
 */
package com.talviria.fcm;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class WarriorFirebaseMessage 
{
    /**
     * The three %s slots are filled in order with the app id, the id from setAppsFlyerId, and the
     * token.
     */
    private static final String REGISTER_URL = "https://push.example/advertpush/firebase/register?appId=%s&appsflyerId=%s&token=%s";
    private static final String TAG = "Warrior FireBaseMessage";
    private static WarriorFirebaseMessage m_Inst = null;
    /**
     * Makes init take effect once; a second call only logs an error.
     */
    private boolean m_IsInited = false;
    private String m_AppId = null;
    private String m_AppsFlyerId = null;

    public static WarriorFirebaseMessage getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorFirebaseMessage();
        }
        return m_Inst;
    }

    public void init()
    {
        if(m_IsInited)
        {
            Log.e(TAG, "SDK重复初始化");
        }
        else
        {
            m_AppId = WarriorGame.getInstance().getGameConfig("statistics_app_key");
            m_IsInited = true;
        }
    }

    public void setAppsFlyerId(String id)
    {
        m_AppsFlyerId = id;
    }

    /**
     * Fetches the current token asynchronously and only logs it; it does not send it to the
     * server.
     */
    public void checkTokenChanged()
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(TAG, "token : " + token);
                    }
                });
    }

    public void sendToken2Server(final String token)
    {
        // The token parameter is final so the anonymous Handler can capture it for the later
        // sendMsg call.
        HttpThread.getInstance().addHandler(new Handler(){
            @Override
            public void action() {
                sendMsg(token);
            }
        });
    }

    private void sendMsg(String token)
    {
        HttpsURLConnection conn = null;
        try
        {

            String request = String.format(REGISTER_URL, m_AppId, m_AppsFlyerId, token);

            // In debug mode the full request URL, token included, is written to the log.
            if(WarriorGame.getInstance().getDebugMode())
            {
                Log.e(TAG, request);
            }

            conn = (HttpsURLConnection) new URL(request).openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // Six-second connect and read timeouts limit how long the HTTP thread waits on an
            // unresponsive server.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();

            // The body is read and logged only for HTTP 200; any other status logs just the code.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buffer = new StringBuffer();

                String line = "";
                while ((line = reader.readLine()) != null)
                {
                    buffer.append(line);
                }
                reader.close();

                Log.d(TAG, "sendMsg result : " + buffer.toString());
            }
            else
            {
                Log.d(TAG, "sendMsg error : " + conn.getResponseCode());
            }
        }
        catch(Exception ex)
        {
            // Bad URLs, timeouts and I/O errors all end here with a debug log and no retry.
            Log.d(TAG, "sendMsg exception : " + ex.getMessage());
        }
        finally
        {
            if (conn != null)
            {
                // Runs on every path, so the connection is released whether the request succeeded,
                // failed or threw.
                conn.disconnect();
            }
        }
    }
}
