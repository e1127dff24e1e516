/*
 * Firebase messaging service that passes each refreshed registration token to
 * WarriorFirebaseMessage, which queues the upload, and gives subclasses a helper that posts a
 * local notification opening a chosen activity.
 */
package com.talviria.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

public class WarriorFCMService extends FirebaseMessagingService
{
    private static String TAG = "Warrior WarriorFCMService";

    protected void sendNotification(String title, String content, Class activityClass, int icon)
    {
        Intent intent = new Intent(this, activityClass);
        // If the target activity is already in the task, the activities above it are cleared
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT allows this pending intent to fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = "gp";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, a notification is shown only if its channel exists. Creating channel
        // "gp" again on later calls keeps the existing channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//if oreo api 26
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 means each new notification replaces the one already shown instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(TAG, "refresh token : " + token);

        // Hands off so the network request runs on HttpThread instead of inside this callback.
        WarriorFirebaseMessage.getInstance().sendToken2Server(token);
    }
}
