package com.talviria.statistics;

/**
 * One queued statistics event. fastjson serialises the public fields into the upload body.
 */
public class WarriorStatisticsEventInfo {
    public String eventName;
    public String eventNo;
    public String eventClass;
}
