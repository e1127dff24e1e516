package com.talviria.warriorAnalytics;

import org.json.JSONObject;

/**
 * getGameInfo is asked each time an event is sent; its properties go along with the event.
 */
public interface WarriorThinkingSetSuperPropertiesListener {
    JSONObject getGameInfo();
}
