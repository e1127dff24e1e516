/*
 * Holds one notice's id, title and content read from a server JSON object, with toString for
 * logging.
 */
package com.talviria.gameServer.notice;

import com.alibaba.fastjson.JSONObject;

public class WarriorNoticeData {
    public int instanceID;
    public String title;
    public String content;

    public WarriorNoticeData(JSONObject object) {
        // getIntValue gives 0 when id is absent, while a missing title or content stays null.
        instanceID = object.getIntValue("id");
        title = object.getString("title");
        content = object.getString("content");
    }

    @Override
    public String toString() {
        return "WarriorNoticeData{" +
                "instanceID='" + instanceID + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
