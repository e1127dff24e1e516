/*
 * Tests the feedback mail. sendFeedbackMail reads the configured support addresses, which the
 * config joins with a full-width comma, and sends them as separate recipients of a SENDTO mail
 * wrapped in a chooser. The subject and body of that mail are built from the app name, the user id
 * and device facts. When the address setting is empty, no activity is started.
 */
package com.talviria.feedback;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.talviria.SdkTestBase;
import com.talviria.common.WarriorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarriorFeedbackToolsTest extends SdkTestBase {

    @Test
    public void mailChooserGoesToEachConfiguredAddressAndReachesAMailApp() {
        initSdk();
        WarriorFeedbackTools.getInstance().sendFeedbackMail("uuid-42", activity);

        // The first activity started is the chooser, and the mail intent is inside it as its
        // extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@talviria.example", "help@talviria.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(WarriorUtil.GetAppName(activity) + "_Android_feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("userId:uuid-42") && text.contains("platform:Android")
                && text.contains("device:" + Build.MODEL) && text.contains("os:" + WarriorUtil.GetAndroidVersion()));

        // A mail app takes SENDTO for mailto: addresses.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // A mail app is registered that accepts SENDTO with the mailto scheme in the default
        // category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(mailApp);
        pm.addIntentFilterForActivity(mailApp, filter);
        // Exactly one match shows that the mail intent uses a mailto address and so reaches a mail
        // app.
        assertEquals(1, activity.getPackageManager().queryIntentActivities(mail, 0).size());
    }

    @Test
    public void noAddressConfiguredOpensNothing() throws Exception {
        initSdk();
        // setGameConfig from the base class replaces the address setting after init.
        setGameConfig("warrior_customer_service_mail", "");
        WarriorFeedbackTools.getInstance().sendFeedbackMail("uuid-42", activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
