package com.talviria.example;

import com.talviria.gameServer.core.WarriorGameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.GameServerStub;

/**
 * Starts the example under Robolectric (the Android host), with the game server stand-in on this
 * machine, and prints what the SDK logs. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServerStub.start();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 100 && !WarriorGameServer.getInstance().isRequestDynamicFinish(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("Game server: " + WarriorGameServer.getInstance().getServerUrl());
        controller.pause().stop().destroy();
    }
}
