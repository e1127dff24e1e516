package com.talviria.warriorAnalytics;

/**
 * One analytics event as queued, stored and uploaded. fastjson serialises the public fields.
 */
public class WarriorAnalyticsEventData {
    public String eventName;
    public String eventNo;
    public String appId;
    public String userId;
    public String deviceId;
    public String clientTime;
    public String appVersion;
    public String eventcontent;
    public String lifeCycleDuration;
}
