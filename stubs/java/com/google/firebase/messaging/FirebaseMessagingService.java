// Stand-in for Firebase's FirebaseMessagingService: the service base the app extends; Firebase calls onNewToken
// with a refreshed registration token. Nothing in the stand-ins calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
