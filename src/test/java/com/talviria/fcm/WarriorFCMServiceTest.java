/*
 * Tests push token registration and local notifications. The first test gives the messaging
 * service a unique token, then polls the recorded push registrations until that token appears, and
 * checks the app id and attribution id sent with it. It then checks that the current token is
 * logged and that an empty token only produces a logged 400. The second test builds a notification
 * directly and inspects it through the shadow notification manager.
 */
package com.talviria.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talviria.R;
import com.talviria.SdkTestBase;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.OtherServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: push token registration and notifications. */
@RunWith(RobolectricTestRunner.class)
public class WarriorFCMServiceTest extends SdkTestBase {

    private static final String TAG = "Warrior FireBaseMessage";

    /**
     * Returns the first recorded registration with this token, or null until the request arrives,
     * so callers poll it with await.
     */
    private static JSONObject registration(String token) {
        return OtherServices.pushRegistrations().stream().filter(r -> token.equals(r.getString("token"))).findFirst().orElse(null);
    }

    @Test
    public void newTokenIsRegisteredWithTheAppAndAppsFlyerIds() {
        initSdk();
        // nanoTime makes the token unique, so a registration from another test cannot match it.
        String token = "token-" + System.nanoTime();
        Robolectric.setupService(WarriorFCMService.class).onNewToken(token);
        await(() -> registration(token) != null);
        assertEquals("warrior-statistics-key", registration(token).getString("appId"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), registration(token).getString("appsflyerId"));

        WarriorFirebaseMessage.getInstance().checkTokenChanged();
        assertTrue(logged(TAG, "token : " + FirebaseMessaging.getInstance().getToken().getResult()));

        // The register endpoint refuses an empty token; the answer is only logged.
        WarriorFirebaseMessage.getInstance().sendToken2Server("");
        await(() -> logged(TAG, "sendMsg error : 400"));
    }

    @Test
    public void notificationOnChannelGpOpensTheActivity() {
        WarriorFCMService service = Robolectric.setupService(WarriorFCMService.class);
        service.sendNotification("Title", "Content", UnityPlayerActivity.class, R.drawable.warrior_star_yellow);

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The gp channel must exist after sending, because a notification posted on a channel is
        // tied to that channel's id.
        assertNotNull(manager.getNotificationChannel("gp"));
        // The notification is looked up with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("gp", notification.getChannelId());
        assertEquals("Title", shadowOf(notification).getContentTitle());
        assertEquals("Content", shadowOf(notification).getContentText());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The opening intent must carry CLEAR_TOP.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
