package com.talviria.common;

/**
 * Event names of the statistics uploader (WarriorStatisticsSDK.event and WarriorBI.event).
 */
public class WarriorEventType {
    public static final String Install = "Install";
    public static final String Login = "Login";
    public static final String Purchase = "Purchase";
    public static final String AdView = "AdView";
}
