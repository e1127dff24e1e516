/*
 * Checks that init reads the shipped XML game config: known keys return their values, an unknown
 * key returns an empty string, and calling init a second time with the same resource only logs a
 * repeated-init message.
 */
package com.talviria.core;

import com.talviria.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WarriorGameTest extends SdkTestBase {

    @Test
    public void initReadsTheShippedConfig() {
        initSdk();

        WarriorGame game = WarriorGame.getInstance();
        assertEquals("10001", game.getGameConfig("warrior_server_app_id"));
        assertEquals("support@talviria.example，help@talviria.example", game.getGameConfig("warrior_customer_service_mail"));
        // A missing key returns an empty string, not null.
        assertEquals("", game.getGameConfig("no_such_key"));
        assertTrue(logged("WarriorGame", "warriorSDK version"));

        game.init(activity, com.talviria.R.xml.warrior_game_config);
        assertTrue(logged("WarriorGame", "重复初始化"));
    }
}
