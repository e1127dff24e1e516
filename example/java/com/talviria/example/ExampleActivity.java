/*
 * Hosts the game in a Unity player activity and drives the SDK singleton from it. onCreate turns
 * debug mode on and then runs init with the XML game config. Each later life-cycle callback and
 * each activity result goes to the SDK after the superclass has handled it.
 */
package com.talviria.example;

import android.content.Intent;
import android.os.Bundle;

import com.talviria.R;
import com.talviria.core.WarriorGame;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The host's part: the game's activity starts the SDK with its config and forwards its life cycle.
 */
public class ExampleActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before init, so the flag is already set when init runs.
        WarriorGame.getInstance().setDebugMode(true);
        WarriorGame.getInstance().init(this, R.xml.warrior_game_config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WarriorGame.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WarriorGame.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WarriorGame.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WarriorGame.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
