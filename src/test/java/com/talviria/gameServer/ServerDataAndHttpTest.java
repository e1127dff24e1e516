/*
 * Tests two things: that notice and activity objects fill their fields from server JSON, and that
 * WarriorHttpTools sends each request outcome to the right callback method. The parsing test
 * builds objects from literal JSON and checks full, sparse and empty input. The HTTP test logs in
 * first and reuses the returned token in one shared header map for later calls. It then checks
 * that a success, an error status and a thrown failure each reach the callback that matches them.
 */
package com.talviria.gameServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.SdkTestBase;
import com.talviria.gameServer.activity.WarriorActivityData;
import com.talviria.gameServer.notice.WarriorNoticeData;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 10 (notices and activities from server JSON) and job 22 (HTTP helpers) against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataAndHttpTest extends SdkTestBase {

    /**
     * Ends in a slash, so each test appends a relative path such as users/login straight onto it.
     */
    private static final String SERVER = "https://server1.gamehost.example/gameapi/v1/";

    @Test
    public void noticeAndActivityParseServerJson() {
        // The JSON key id lands in instanceID; title and content keep their names.
        WarriorNoticeData notice = new WarriorNoticeData(JSON.parseObject("{\"id\":12,\"title\":\"Patch\",\"content\":\"Notes\"}"));
        assertEquals("12 Patch Notes", notice.instanceID + " " + notice.title + " " + notice.content);
        // An object with no keys leaves the fields at their defaults: 0 for the number, null for
        // the string.
        WarriorNoticeData bare = new WarriorNoticeData(new JSONObject());
        assertEquals(0, bare.instanceID);
        assertNull(bare.title);

        // Reward entries mix numeric and string ids and counts, and rank3 appears twice, to show
        // how both cases are handled.
        WarriorActivityData activity = new WarriorActivityData(JSON.parseObject("{\"id\":3,\"type\":2,\"readyTime\":100,"
                + "\"startTime\":200,\"settlementTime\":300,\"endTime\":400,\"iconImage\":\"i.png\",\"name\":\"Spring\","
                + "\"bgImage\":\"bg.png\",\"rewards\":[{\"key\":\"rank1\",\"reward\":[{\"id\":101,\"num\":500},{\"id\":\"102\",\"num\":\"2\"}]},"
                + "{\"key\":\"rank2\",\"reward\":[]},{\"key\":\"rank3\",\"reward\":[{\"id\":103,\"num\":1}]},"
                + "{\"key\":\"rank3\",\"reward\":[{\"id\":104,\"num\":9}]}]}"));
        // The keys map onto differently named fields: readyTime goes to previewTime, type to
        // activityType, iconImage to icon, name to activityName and bgImage to backgroudImg.
        assertEquals("3 2 100 200 300 400 i.png Spring bg.png", activity.instanceID + " " + activity.activityType + " "
                + activity.previewTime + " " + activity.startTime + " " + activity.settlementTime + " " + activity.endTime
                + " " + activity.icon + " " + activity.activityName + " " + activity.backgroudImg);
        // Id 102 and num 2 were sent as strings but print the same as the numeric pair. The
        // expected text also fixes the order in which each reward map prints its entries.
        assertEquals("[{num=500, id=101}, {num=2, id=102}]", activity.content.get("rank1").toString());
        // An empty reward array still creates its key, holding an empty list.
        assertTrue(activity.content.get("rank2").isEmpty());
        // With rank3 listed twice, the later entry replaces the earlier one, so only id 104
        // remains.
        assertEquals("[{num=9, id=104}]", activity.content.get("rank3").toString());

        // Missing times read as 0, a missing icon as null, and an empty rewards array gives an
        // empty content map.
        WarriorActivityData sparse = new WarriorActivityData(JSON.parseObject("{\"id\":4,\"rewards\":[]}"));
        assertEquals(0, sparse.startTime);
        assertNull(sparse.icon);
        assertTrue(sparse.content.isEmpty());
    }

    /** Records the one answer of a request. */
    static class Answer implements WarriorHttpCallback {
        /**
         * Volatile because the callback may write from another thread while the test thread polls
         * it in await.
         */
        volatile String text;

        public void onSuccess(String result) { text = "ok " + result; }
        public void onFailed(int errorCode, String msg) { text = errorCode + " " + msg; }
        public void onThrow(String msg) { text = "thrown " + msg; }
    }

    /**
     * Turns the asynchronous call into a blocking one: waits until any of the three callback
     * methods has written text, then returns it.
     */
    private static String post(String url, String body, Map<String, String> headers) {
        Answer answer = new Answer();
        WarriorHttpTools.doHttpPost(url, body, headers, answer);
        await(() -> answer.text != null);
        return answer.text;
    }

    private static String get(String url, Map<String, String> headers) {
        Answer answer = new Answer();
        WarriorHttpTools.doHttpGet(url, headers, answer);
        await(() -> answer.text != null);
        return answer.text;
    }

    @Test
    public void httpToolsAnswerByStatus() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String login = post(SERVER + "users/login", "{\"code\":\"http-tools\"}", headers);
        assertTrue(login, login.startsWith("ok {"));
        // substring(3) drops the "ok " prefix that onSuccess added, leaving the login JSON body.
        JSONObject user = JSON.parseObject(login.substring(3));

        // Without a token header the server answers 401, which reaches onFailed with the status as
        // code and the raw body as message.
        assertEquals("401 {\"status\":\"401\",\"errorCode\":\"401\",\"message\":\"unknown token\"}",
                post(SERVER + "data/game", "{}", headers));
        // The header map is shared, so this token also goes with every later request in this test.
        headers.put("X-WRE-TOKEN", user.getString("token"));
        assertEquals("ok {\"status\":\"200\"}", post(SERVER + "data/game",
                "{\"uuid\":\"" + user.getString("uuid") + "\",\"data\":\"x\"}", headers));
        assertEquals("ok {\"status\":\"200\",\"data\":{\"gem\":7}}", get(SERVER + "data/gem/add?gem=7", headers));
        // An unknown path reaches onFailed with 404, not onThrow.
        assertTrue(get(SERVER + "no/such", headers).startsWith("404 {"));
        // A host that cannot be resolved produces no HTTP status at all, so the outcome arrives
        // through onThrow.
        assertTrue(get("https://unknown.invalid/", headers).startsWith("thrown "));
        // A null header map also ends in onThrow rather than a status answer.
        assertTrue(post(SERVER + "data/game", "{}", null).startsWith("thrown "));
    }
}
