/*
 * Holds only a log tag; the class declares nothing else.
 */
package com.sdk.warriorServer;

public class WarriorServerBridge {

    private static final String TAG = "WarriorServerBridge";

}
