/*
 * Sends HTTPS POST and GET requests by wrapping each one in a Handler queued on the shared
 * HttpThread, then reports the outcome through a WarriorHttpCallback. Each request uses 10-second
 * connect and read timeouts and copies every header entry onto the connection. A 200 response body
 * goes to onSuccess, any other status goes to onFailed with the code and the error body, and any
 * exception goes to onThrow with its message. Exceptions thrown by the callback's own onSuccess or
 * onFailed are caught too and passed to onThrow, and the connection is disconnected in every case.
 */
package com.talviria.socket;

import android.util.Log;

import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorHttpTools {
    private static final String TAG = "WarriorHttpTools";

    /**
     * Returns at once; the request runs when HttpThread executes the queued handler, and the
     * callback is invoked from that handler's action.
     */
    public  static  void  doHttpPost(final String url, final String param, final Map<String, String> headers, final WarriorHttpCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                sendHttpPost(url, param, headers, callback);
            }
        });
    }
    private static void sendHttpPost(String path, String params, Map<String, String> headers, WarriorHttpCallback callback) {
        // In debug mode the whole request body is logged at error level.
        if(WarriorGame.getInstance().getDebugMode()){
            Log.e(TAG, params);
        }
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(path);
            // The cast to HttpsURLConnection means a plain http URL fails with ClassCastException,
            // reported through onThrow; a null headers map also ends in onThrow.
            conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // setDoOutput must be enabled before getOutputStream can be used to send a body.
            conn.setDoOutput(true);

            for(Map.Entry<String, String> entry : headers.entrySet()){
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            //向服务器写数据
            OutputStream os =  conn.getOutputStream();
            // getBytes uses the platform default charset, and the body is fully written and closed
            // before the response code is read.
            os.write(params.getBytes());
            os.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //读取服务器发回来的数据
                InputStream is = conn.getInputStream();
                //将得到的二进制流转换为字符串
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line;
                // readLine strips line terminators, so a multi-line body arrives joined with no
                // separators, e.g. "a\nb" becomes "ab".
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufferedReader.close();
                callback.onSuccess(buffer.toString());
                return;
            } else {
                // getErrorStream returns null when there is no error body; building the reader
                // then throws, so the failure reaches onThrow instead of onFailed.
                InputStream errorStream = conn.getErrorStream();
                //将得到的二进制流转换为字符串
                BufferedReader bufferedErrReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                StringBuffer errBuffer = new StringBuffer();
                String errLine;
                while ((errLine = bufferedErrReader.readLine()) != null) {
                    errBuffer.append(errLine);
                }
                bufferedErrReader.close();
                // The status was already read in the if test, so this call returns the cached
                // code.
                callback.onFailed(conn.getResponseCode(), errBuffer.toString());
                return ;
            }
        } catch (Exception e) {
            callback.onThrow(e.getMessage());
        } finally {
            // The finally block also runs after the returns above, so the connection is released
            // on success, failure and exception alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Queued the same way as doHttpPost, with no body and no debug logging.
     */
    public static void doHttpGet(final String url, final Map<String, String> headers, final WarriorHttpCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                sendHttpGet(url, headers, callback);
            }
        });
    }
    private static void sendHttpGet(String urlString, Map<String, String> headers, WarriorHttpCallback callback) {
        URL url = null;
        HttpsURLConnection conn = null;
        try {
            url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            for(Map.Entry<String, String> entry : headers.entrySet()){
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buffer = new StringBuffer();

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufferedReader.close();
                callback.onSuccess(buffer.toString());
                return ;
            }
            else {
                // Same handling as the POST path: a missing error body ends in onThrow rather than
                // onFailed.
                InputStream errorStream = conn.getErrorStream();
                //将得到的二进制流转换为字符串
                BufferedReader bufferedErrReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                StringBuffer errBuffer = new StringBuffer();
                String errLine;
                while ((errLine = bufferedErrReader.readLine()) != null) {
                    errBuffer.append(errLine);
                }
                bufferedErrReader.close();
                callback.onFailed(conn.getResponseCode(), errBuffer.toString());
                return ;
            }
        } catch (Exception e) {
            callback.onThrow(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
