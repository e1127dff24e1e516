/*
 * Static helpers for the other modules: they read locale, build and package-manager facts, format
 * times in a given zone and open the app's Play Store page. The reads that can fail catch the
 * error, log it under one tag and return "". The others pass on whatever the platform returns.
 */
package com.talviria.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app information shared by the modules.
 */
public class WarriorUtil {

    private static final String TAG = "WarriorUtil";

    // 设备所在国家代码，例如 "US"
    public static String GetCountryCode() {
        // This is the country of the default locale, so it follows the device's locale setting and
        // not where the device is.
        return Locale.getDefault().getCountry();
    }

    public static String GetAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // 版本名，读取失败时返回 ""
    public static String GetAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "GetAppVersionName : " + e.getMessage());
            return "";
        }
    }

    public static String GetModel() {
        return Build.MODEL;
    }

    public static String GetAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    // 按时区格式化时间，例如 GetDateFormat(0, "GMT+8:00") 返回 "1970-01-01 08:00:00"
    public static String GetDateFormat(long millis, String timeZone) {
        // A new formatter on each call keeps calls from different threads apart, since
        // SimpleDateFormat holds state; Locale.US keeps the digits ASCII whatever the device
        // locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // An unknown zone id makes TimeZone fall back to GMT instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(millis));
    }

    public static String GetAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // 应用签名证书的SHA1，形如 "AB:CD:..."，读取失败时返回 ""
    public static String GetSHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed; missing signatures throw here and end
            // in "".
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(":");
                }
                // The mask passes each byte on as 0-255, so the bytes 0xAB and 0x0C print as
                // "AB:0C".
                sb.append(String.format("%02X", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "GetSHA1 : " + e.getMessage());
            return "";
        }
    }

    // 打开应用在商店的页面
    public static void GotoStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
