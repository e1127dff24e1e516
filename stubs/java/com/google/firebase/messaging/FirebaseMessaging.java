// Stand-in for Firebase Cloud Messaging: getToken gives this device's registration token, made once and kept in
// the application's SharedPreferences. Firebase finds the application by itself; so does this stand-in, through
// ActivityThread.currentApplication(). The returned task is already complete.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS_NAME = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging m_Inst = null;

    public static FirebaseMessaging getInstance() {
        if (m_Inst == null) {
            m_Inst = new FirebaseMessaging();
        }
        return m_Inst;
    }

    public Task<String> getToken() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return Task.forException(e);
        }
        if (context == null) {
            return Task.forException(new IllegalStateException("no application"));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
            Log.d(TAG, "new token " + token);
        }
        return Task.forResult(token);
    }
}
