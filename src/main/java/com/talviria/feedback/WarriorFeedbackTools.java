/*
 * Builds a pre-filled feedback email and hands it to whichever mail app the user picks.
 * sendFeedbackMail reads the support address list from the game config. It then gathers the app
 * name, version, device model, Android version and the default locale's country and language, and
 * formats them into a subject and body. openMailBox then launches a chooser. Nothing is opened
 * when the configured address is empty.
 */
package com.talviria.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;

import java.util.Locale;

public class WarriorFeedbackTools
{
    private static final String TAG = "WarriorMailTools";
    private static WarriorFeedbackTools m_Inst;

    /**
     * Lazily creates the shared instance on the first call and returns that same object afterward.
     */
    public static WarriorFeedbackTools getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new WarriorFeedbackTools();
        }
        return m_Inst;
    }

    public void sendFeedbackMail(String uuid, Activity activity)
    {
        String email = WarriorGame.getInstance().getGameConfig("warrior_customer_service_mail");
        if (email.equals(""))
        {
            Log.e(TAG, "调用了反馈邮箱的api,但是没有配置邮箱");
            return;
        }
        String appName = WarriorUtil.GetAppName(activity);
        String appVersion = WarriorUtil.GetAppVersionName(activity);
        String device = WarriorUtil.GetModel();
        String os = WarriorUtil.GetAndroidVersion();
        String region = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();

        String title = String.format("%s_Android_feedback", appName);
        String content = String.format("Your feedback:\n\n\n\n Game Info\nuserId:%s\n version:%s\n platform:Android\n device:%s\n region:%s\n language:%s\n os:%s\n",
                uuid, appVersion, device, region, language, os);

        // Splits on the full-width comma, so several addresses must be separated by that
        // character; ASCII commas leave the whole value as one entry.
        String[] emailTos = email.split("，");

        openMailBox(emailTos, title, content, activity);
    }


    private void openMailBox(String[] emailTos, String title, String content, Activity activity)
    {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle mail, while
        // recipients, subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emailTos);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(intent, "Choose Email Client"));
    }
}
