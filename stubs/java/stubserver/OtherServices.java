// Stand-in for the other HTTPS services the code names: the interstitial config on config.example
// (two steps, configs per key from stubs/interstitial_configs.json), the push register on
// push.example, event statistics on stats.example, the analytics receiver on
// verify.events-receiver.example, Graph apprequests on graph.facebook.com (each new access token
// starts with the requests in stubs/apprequests.json) and the ThinkingData receiver on port 8991.
// What they receive is kept in lists that tests may read.
package stubserver;

import static stubserver.GameServerStub.body;
import static stubserver.GameServerStub.bodyObject;
import static stubserver.GameServerStub.isEmpty;
import static stubserver.GameServerStub.json;
import static stubserver.GameServerStub.query;
import static stubserver.GameServerStub.reply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherServices {

    private static final String CONFIG_URL_PATH = "/ServerLink/server/getUrl4codeAndType";
    private static final String CONFIG_PATH = "/ServerLink/config/";

    private static JSONObject m_InterstitialConfigs; // config key -> rules
    private static JSONArray m_AppRequestSeeds;
    private static final Map<String, List<JSONObject>> m_AppRequests = new HashMap<>(); // access token -> requests
    private static int m_NextRequestId = 500001;
    private static long m_TimeOffset = 0;

    private static final List<JSONObject> m_PushRegistrations = new ArrayList<>();
    private static final List<JSONObject> m_StatisticsBatches = new ArrayList<>();
    private static final List<JSONArray> m_VerifyBatches = new ArrayList<>();
    private static final List<JSONObject> m_ThinkingDataRecords = new ArrayList<>();

    static synchronized void load() throws IOException {
        m_InterstitialConfigs = JSON.parseObject(GameServerStub.dataFile("interstitial_configs.json"));
        m_AppRequestSeeds = JSON.parseArray(GameServerStub.dataFile("apprequests.json"));
    }

    /** Each {appId, appsflyerId, token} the push register received, oldest first. */
    public static synchronized List<JSONObject> pushRegistrations() {
        return new ArrayList<>(m_PushRegistrations);
    }

    /** Each statistics upload body {appId, userId, appsflyerId, data: [{eventName, eventNo, eventClass}]}. */
    public static synchronized List<JSONObject> statisticsBatches() {
        return new ArrayList<>(m_StatisticsBatches);
    }

    /** Each batch (a JSON array of events) the analytics verify receiver took. */
    public static synchronized List<JSONArray> verifyBatches() {
        return new ArrayList<>(m_VerifyBatches);
    }

    /** Each ThinkingData record ({#type, #time, #distinct_id, ..., properties}) with "#app_id" added. */
    public static synchronized List<JSONObject> thinkingDataRecords() {
        return new ArrayList<>(m_ThinkingDataRecords);
    }

    /** The apprequests the Graph stand-in holds for an access token (null before its first fetch). */
    public static synchronized List<JSONObject> appRequests(String accessToken) {
        List<JSONObject> requests = m_AppRequests.get(accessToken);
        return requests == null ? null : new ArrayList<>(requests);
    }

    /** Moves the statistics server's clock (getDateTime) by the given seconds from this machine's. */
    public static synchronized void setTimeOffset(long seconds) {
        m_TimeOffset = seconds;
    }

    /**
     * Step 1: GET getUrl4codeAndType?code=KEY&type=all answers {code: 200, data: the config's URL}
     * for a known key, else {code: 404}. Step 2: GET that URL answers the rules themselves.
     */
    static synchronized void interstitialConfig(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 405, json("code", 405, "msg", "GET only"));
        } else if (path.equals(CONFIG_URL_PATH)) {
            String key = query(exchange).get("code");
            if (isEmpty(key) || !m_InterstitialConfigs.containsKey(key)) {
                reply(exchange, 200, json("code", 404, "msg", "no config for code " + key));
            } else {
                reply(exchange, 200, json("code", 200, "data", "https://config.example" + CONFIG_PATH + key));
            }
        } else if (path.startsWith(CONFIG_PATH) && m_InterstitialConfigs.containsKey(path.substring(CONFIG_PATH.length()))) {
            reply(exchange, 200, m_InterstitialConfigs.get(path.substring(CONFIG_PATH.length())));
        } else {
            reply(exchange, 404, json("code", 404, "msg", "no such path " + path));
        }
    }

    /** GET /advertpush/firebase/register?appId=&appsflyerId=&token= records the registration. */
    static synchronized void push(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/advertpush/firebase/register") || !exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 404, json("code", 404, "msg", "no such endpoint"));
        } else if (isEmpty(params.get("appId")) || isEmpty(params.get("token"))) {
            reply(exchange, 400, json("code", 400, "msg", "appId and token are required"));
        } else {
            m_PushRegistrations.add(json("appId", params.get("appId"), "appsflyerId", params.get("appsflyerId"), "token", params.get("token")));
            reply(exchange, 200, json("code", 200, "msg", "registered"));
        }
    }

    /**
     * GET /Http10055/server/getDateTime answers the server's time as a bare number of seconds.
     * POST /Http10055/server/addEvent takes {appId, userId, appsflyerId, data: [events]}; a batch
     * without appId, or with an event lacking eventName or eventNo, is refused with 400.
     */
    static synchronized void statistics(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/Http10055/server/getDateTime") && method.equals("GET")) {
            reply(exchange, 200, String.valueOf(System.currentTimeMillis() / 1000 + m_TimeOffset));
        } else if (path.equals("/Http10055/server/addEvent") && method.equals("POST")) {
            JSONObject batch = bodyObject(exchange);
            String error = null;
            if (batch == null || isEmpty(batch.getString("appId")) || !(batch.get("data") instanceof JSONArray)) {
                error = "appId and data are required";
            } else {
                JSONArray events = batch.getJSONArray("data");
                for (int i = 0; i < events.size(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (event == null || isEmpty(event.getString("eventName")) || isEmpty(event.getString("eventNo"))) {
                        error = "each event needs eventName and eventNo";
                    }
                }
            }
            if (error != null) {
                reply(exchange, 400, json("code", 400, "msg", error));
                return;
            }
            m_StatisticsBatches.add(batch);
            reply(exchange, 200, json("code", 200, "count", batch.getJSONArray("data").size()));
        } else {
            reply(exchange, 404, json("code", 404, "msg", "no such endpoint"));
        }
    }

    /** POST /api/receive/verify takes a JSON array of events and answers {code: 200}. */
    static synchronized void verifyReceiver(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/receive/verify") || !exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, json("code", 404, "msg", "no such endpoint"));
            return;
        }
        JSONArray events;
        try {
            events = JSON.parseArray(body(exchange));
        } catch (Exception e) {
            events = null;
        }
        if (events == null) {
            reply(exchange, 400, json("code", 400, "msg", "a JSON array of events is required"));
            return;
        }
        m_VerifyBatches.add(events);
        reply(exchange, 200, json("code", 200, "count", events.size()));
    }

    /**
     * GET /me/apprequests?access_token=T answers {data: [{id, data, message, from}]};
     * GET /{id}?method=delete&access_token=T deletes one and answers {success: true}.
     */
    static synchronized void graph(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String token = params.get("access_token");
        String path = exchange.getRequestURI().getPath();
        if (isEmpty(token)) {
            reply(exchange, 400, graphError("An active access token must be used", 2500));
            return;
        }
        List<JSONObject> requests = m_AppRequests.get(token);
        if (requests == null) {
            requests = new ArrayList<>();
            for (int i = 0; i < m_AppRequestSeeds.size(); i++) {
                JSONObject request = json("id", String.valueOf(m_NextRequestId++));
                request.putAll(m_AppRequestSeeds.getJSONObject(i));
                requests.add(request);
            }
            m_AppRequests.put(token, requests);
        }
        if (path.equals("/me/apprequests") && params.get("method") == null) {
            reply(exchange, 200, json("data", requests));
            return;
        }
        if ("delete".equals(params.get("method"))) {
            String id = path.substring(1);
            for (JSONObject request : requests) {
                if (request.getString("id").equals(id)) {
                    requests.remove(request);
                    reply(exchange, 200, json("success", true));
                    return;
                }
            }
        }
        reply(exchange, 404, graphError("Unsupported request: " + exchange.getRequestMethod() + " " + path, 100));
    }

    private static JSONObject graphError(String message, int code) {
        return json("error", json("message", message, "type", "OAuthException", "code", code));
    }

    /** The ThinkingData receiver: POST /sync with {#app_id, data: [records]} answers {code: 0}. */
    static synchronized void thinkingData(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/sync") || !exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, json("code", 404, "msg", "no such endpoint"));
            return;
        }
        JSONObject body = bodyObject(exchange);
        if (body == null || isEmpty(body.getString("#app_id")) || !(body.get("data") instanceof JSONArray)) {
            reply(exchange, 400, json("code", 400, "msg", "#app_id and data are required"));
            return;
        }
        JSONArray records = body.getJSONArray("data");
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            record.put("#app_id", body.getString("#app_id"));
            m_ThinkingDataRecords.add(record);
        }
        reply(exchange, 200, json("code", 0));
    }
}
