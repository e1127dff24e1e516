package com.talviria.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.talviria.gameServer.core.WarriorGameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.GameServerStub;
import stubserver.OtherServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example under Robolectric (the Android host), with the game server stand-in on this
 * machine and the device's advertising id service, and prints what the SDK logs. Run by the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    /** Lets the application bind the advertising id service, as Google Play services on a device. */
    public static void installAdvertisingIdService(Application application) {
        Intent bind = new Intent(AdvertisingIdService.ACTION).setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), new AdvertisingIdService(application));
    }

    /** This device's ThinkingData launch user_set, sent once the advertising id is read; null before. */
    public static JSONObject launchUserSet(Context context) {
        String deviceId = context.getSharedPreferences("thinking_analytics", Context.MODE_PRIVATE).getString("device_id", "");
        return OtherServices.thinkingDataRecords().stream().filter(r -> deviceId.equals(r.getString("#device_id"))
                && r.getJSONObject("properties").containsKey("gaid_or_idfa")).findFirst().orElse(null);
    }

    private static JSONObject loginEvent() {
        return OtherServices.statisticsBatches().stream().flatMap(b -> b.getJSONArray("data").stream())
                .map(e -> (JSONObject) e).filter(e -> "Login".equals(e.getString("eventName"))).findFirst().orElse(null);
    }

    private static void idleUntil(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServerStub.start();
        Application application = RuntimeEnvironment.getApplication();
        installAdvertisingIdService(application);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        idleUntil(() -> WarriorGameServer.getInstance().isRequestDynamicFinish(), 100);
        System.out.println("Game server: " + WarriorGameServer.getInstance().getServerUrl());
        // The statistics uploader sends queued events a second after start, then every 10 s.
        idleUntil(() -> launchUserSet(application) != null && loginEvent() != null, 300);
        System.out.println("ThinkingData launch user_set: " + launchUserSet(application));
        System.out.println("Statistics Login event: " + loginEvent());
        controller.pause().stop().destroy();
    }
}
