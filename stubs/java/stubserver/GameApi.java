// Stand-in for the game's server: the whitelist (data.gameServerUrl) and the /gameapi/v1/...
// endpoints for login, cloud save, gems, redeem codes, orders and mail. It keeps users, saves,
// codes, orders and mail states in memory and answers each caller in the shape it parses.
// Redeem codes come from stubs/redeem_codes.json and mails from stubs/mails.json.
package stubserver;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GameApi {

    /** The address the whitelist gives the SDK for the game server. */
    static final String GAME_SERVER_URL = "https://server1.gamehost.example";

    private static final String PREFIX = "/gameapi/v1/";
    private static final Map<String, String> METHODS = new HashMap<>();

    static {
        METHODS.put("whitelist", "GET");
        METHODS.put("users/login", "POST");
        METHODS.put("data/game", "POST");
        METHODS.put("data/getGameDataByUserId", "GET");
        METHODS.put("data/clear", "GET");
        METHODS.put("data/gem/add", "GET");
        METHODS.put("code/getAward", "POST");
        METHODS.put("code/costCode", "POST");
        METHODS.put("payment/createRecharge", "POST");
        METHODS.put("payment/android", "POST");
        METHODS.put("payment/cost", "POST");
        METHODS.put("payment/add", "POST");
        METHODS.put("mail/getUserMail", "GET");
        METHODS.put("mail/changeMailState", "POST");
    }

    private static class User {
        int userId;
        String uuid;
        String token;
        long loginTime;
        int gems;
        String countryCode;
    }

    private static class Order {
        String serialId;
        User user;
        String productId;
        String amount;
        String state; // "created", "verified" or "consumed"
    }

    private static final Map<String, User> m_UsersByCode = new HashMap<>();
    private static final Map<String, User> m_UsersByToken = new HashMap<>();
    private static final Map<String, String> m_SavedData = new HashMap<>(); // uuid -> data
    private static final Map<String, Integer> m_SpentCodes = new HashMap<>(); // code -> userId
    private static final Map<String, Order> m_Orders = new LinkedHashMap<>();
    private static final Map<String, Integer> m_MailStates = new HashMap<>(); // userId/mailId -> state
    private static JSONObject m_RedeemCodes; // code -> [[id, num], ...]
    private static JSONArray m_Mails;
    private static int m_NextUserId = 10001;
    private static int m_NextOrder = 1;
    private static final long START_SECONDS = System.currentTimeMillis() / 1000;

    static synchronized void load() throws IOException {
        m_RedeemCodes = JSON.parseObject(GameServerStub.dataFile("redeem_codes.json"));
        m_Mails = JSON.parseArray(GameServerStub.dataFile("mails.json"));
    }

    /** Gems the server holds for a user id, 0 for an unknown user. */
    public static synchronized int gems(String userId) {
        for (User user : m_UsersByCode.values()) {
            if (String.valueOf(user.userId).equals(userId)) {
                return user.gems;
            }
        }
        return 0;
    }

    /** "created", "verified" or "consumed"; null for an unknown serial id. */
    public static synchronized String orderState(String serialId) {
        Order order = m_Orders.get(serialId);
        return order == null ? null : order.state;
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        String method = METHODS.get(name);
        if (method == null) {
            reply(exchange, 404, json("status", "404", "errorCode", "404", "message", "no such path " + path));
            return;
        }
        if (!method.equals(exchange.getRequestMethod())) {
            reply(exchange, 405, json("status", "405", "errorCode", "405", "message", method + " only"));
            return;
        }
        if (name.equals("whitelist")) {
            reply(exchange, 200, json("status", "200", "data", json("gameServerUrl", GAME_SERVER_URL)));
            return;
        }
        if (name.equals("users/login")) {
            login(exchange);
            return;
        }
        User user = m_UsersByToken.get(exchange.getRequestHeaders().getFirst("X-WRE-TOKEN"));
        if (user == null) {
            reply(exchange, 401, json("status", "401", "errorCode", "401", "message", "unknown token"));
            return;
        }
        switch (name) {
            case "data/game": saveData(exchange, user); break;
            case "data/getGameDataByUserId": getData(exchange, user); break;
            case "data/clear": clearData(exchange, user); break;
            case "data/gem/add": addGems(exchange, user); break;
            case "code/getAward": getAward(exchange, user); break;
            case "code/costCode": costCode(exchange, user); break;
            case "payment/createRecharge": createOrder(exchange, user); break;
            case "payment/android": verifyOrder(exchange, user); break;
            case "payment/cost": costOrder(exchange, user); break;
            case "payment/add": unconsumedOrders(exchange, user); break;
            case "mail/getUserMail": mailList(exchange, user); break;
            case "mail/changeMailState": changeMailState(exchange, user); break;
        }
    }

    /** Body {code, ...}: the same code is the same user; every login gets a new token. */
    private static void login(HttpExchange exchange) throws IOException {
        JSONObject request = bodyObject(exchange);
        String code = request == null ? null : request.getString("code");
        if (isEmpty(code)) {
            reply(exchange, 400, json("status", "400", "errorCode", "400", "message", "code is required"));
            return;
        }
        User user = m_UsersByCode.get(code);
        if (user == null) {
            user = new User();
            user.userId = m_NextUserId++;
            user.uuid = UUID.randomUUID().toString();
            m_UsersByCode.put(code, user);
        }
        if (user.token != null) {
            m_UsersByToken.remove(user.token);
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.loginTime = System.currentTimeMillis() / 1000;
        m_UsersByToken.put(user.token, user);
        reply(exchange, 200, json("status", "200", "uuid", user.uuid, "token", user.token,
                "userId", user.userId, "loginTime", user.loginTime));
    }

    /** Body {uuid, appId, data}: answers status "200", or status and errorCode. */
    private static void saveData(HttpExchange exchange, User user) throws IOException {
        JSONObject request = bodyObject(exchange);
        if (request == null || !user.uuid.equals(request.getString("uuid"))) {
            reply(exchange, 200, json("status", "403", "errorCode", "403", "message", "uuid is not this user's"));
        } else if (isEmpty(request.getString("data"))) {
            reply(exchange, 200, json("status", "400", "errorCode", "400", "message", "data is empty"));
        } else {
            m_SavedData.put(user.uuid, request.getString("data"));
            reply(exchange, 200, json("status", "200"));
        }
    }

    /** ?uuid=&appId= with header USERID: data is the saved string, "" when nothing is saved. */
    private static void getData(HttpExchange exchange, User user) throws IOException {
        Map<String, String> params = query(exchange);
        if (!user.uuid.equals(params.get("uuid"))
                || !String.valueOf(user.userId).equals(exchange.getRequestHeaders().getFirst("USERID"))) {
            reply(exchange, 403, json("status", "403", "errorCode", "403", "message", "uuid or USERID is not this user's"));
            return;
        }
        String data = m_SavedData.get(user.uuid);
        reply(exchange, 200, json("status", "200", "data", data == null ? "" : data));
    }

    /** ?uuid=: deletes the saved data. */
    private static void clearData(HttpExchange exchange, User user) throws IOException {
        if (!user.uuid.equals(query(exchange).get("uuid"))) {
            reply(exchange, 403, json("status", "403", "errorCode", "403", "message", "uuid is not this user's"));
            return;
        }
        m_SavedData.remove(user.uuid);
        reply(exchange, 200, json("status", "200"));
    }

    /** ?gem=N: adds N to the user's gems. */
    private static void addGems(HttpExchange exchange, User user) throws IOException {
        int gems;
        try {
            gems = Integer.parseInt(query(exchange).get("gem"));
        } catch (Exception e) {
            reply(exchange, 400, json("status", "400", "errorCode", "400", "message", "gem must be a whole number"));
            return;
        }
        user.gems += gems;
        reply(exchange, 200, json("status", "200", "data", json("gem", user.gems)));
    }

    /** Body {code}: errorCode "200" and data [[id, num], ...] for an unspent code. */
    private static void getAward(HttpExchange exchange, User user) throws IOException {
        String code = requestCode(exchange);
        JSONObject error = codeError(code);
        if (error != null) {
            reply(exchange, 200, error);
            return;
        }
        reply(exchange, 200, json("errorCode", "200", "data", m_RedeemCodes.getJSONArray(code)));
    }

    /** Body {code}: spends the code; data.state 1 when spent now, 0 with an errorCode otherwise. */
    private static void costCode(HttpExchange exchange, User user) throws IOException {
        String code = requestCode(exchange);
        JSONObject error = codeError(code);
        if (error != null) {
            error.put("data", json("state", 0));
            reply(exchange, 200, error);
            return;
        }
        m_SpentCodes.put(code, user.userId);
        reply(exchange, 200, json("errorCode", "200", "data", json("state", 1)));
    }

    private static String requestCode(HttpExchange exchange) throws IOException {
        JSONObject request = bodyObject(exchange);
        return request == null ? null : request.getString("code");
    }

    /** errorCode and message when the code cannot pay out (unknown or spent), else null. */
    private static JSONObject codeError(String code) {
        if (isEmpty(code) || !m_RedeemCodes.containsKey(code)) {
            return json("errorCode", "404", "message", "unknown code");
        }
        if (m_SpentCodes.containsKey(code)) {
            return json("errorCode", "410", "message", "code already used");
        }
        return null;
    }

    /** Body {productId, amount, type, userId, afId}: status "200" and data.serialId. */
    private static void createOrder(HttpExchange exchange, User user) throws IOException {
        JSONObject request = bodyObject(exchange);
        if (request == null || !String.valueOf(user.userId).equals(request.getString("userId"))) {
            reply(exchange, 200, json("status", "403", "errorCode", "403", "message", "userId is not this user's"));
            return;
        }
        if (isEmpty(request.getString("productId"))) {
            reply(exchange, 200, json("status", "400", "errorCode", "400", "message", "productId is required"));
            return;
        }
        Order order = new Order();
        order.serialId = START_SECONDS + String.format("%04d", m_NextOrder++);
        order.user = user;
        order.productId = request.getString("productId");
        order.amount = request.getString("amount") == null ? "" : request.getString("amount");
        order.state = "created";
        m_Orders.put(order.serialId, order);
        reply(exchange, 200, json("status", "200", "data", json("serialId", order.serialId)));
    }

    /**
     * Body {dataJson, sign, serialId}. The real server checks the Play signature; this one takes a
     * signed purchase for one of this user's orders, not yet consumed, whose dataJson is a JSON object.
     */
    private static void verifyOrder(HttpExchange exchange, User user) throws IOException {
        JSONObject request = bodyObject(exchange);
        Order order = request == null ? null : m_Orders.get(request.getString("serialId"));
        JSONObject error = orderError(order, user);
        if (error == null && (!isJsonObject(request.getString("dataJson")) || isEmpty(request.getString("sign")))) {
            error = json("errorCode", "400", "message", "dataJson is not a signed purchase", "data", json("state", 0));
        }
        if (error != null) {
            reply(exchange, 200, error);
            return;
        }
        order.state = "verified";
        reply(exchange, 200, json("errorCode", "200", "data", json("state", 1, "serialId", order.serialId)));
    }

    /** Body {serialId}: consumes a verified order of this user. */
    private static void costOrder(HttpExchange exchange, User user) throws IOException {
        JSONObject request = bodyObject(exchange);
        Order order = request == null ? null : m_Orders.get(request.getString("serialId"));
        JSONObject error = orderError(order, user);
        if (error == null && order.state.equals("created")) {
            error = json("errorCode", "403", "message", "order is not verified", "data", json("state", 0));
        }
        if (error != null) {
            reply(exchange, 200, error);
            return;
        }
        order.state = "consumed";
        reply(exchange, 200, json("errorCode", "200", "data", json("state", 1, "serialId", order.serialId)));
    }

    /** errorCode, message and data.state 0 for an order that is not this user's or is consumed, else null. */
    private static JSONObject orderError(Order order, User user) {
        if (order == null || order.user != user) {
            return json("errorCode", "404", "message", "no such order for this user", "data", json("state", 0));
        }
        if (order.state.equals("consumed")) {
            return json("errorCode", "409", "message", "order already consumed", "data", json("state", 0));
        }
        return null;
    }

    private static boolean isJsonObject(String text) {
        try {
            return JSON.parseObject(text) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Empty body: data lists this user's verified orders not yet consumed. */
    private static void unconsumedOrders(HttpExchange exchange, User user) throws IOException {
        JSONArray list = new JSONArray();
        for (Order order : m_Orders.values()) {
            if (order.user == user && order.state.equals("verified")) {
                list.add(json("serialId", order.serialId, "productId", order.productId, "amount", order.amount));
            }
        }
        reply(exchange, 200, json("status", "200", "errorCode", "200", "data", list));
    }

    /** ?countryCode=: data lists the mails for that country, each {id, title, content, state}. */
    private static void mailList(HttpExchange exchange, User user) throws IOException {
        user.countryCode = query(exchange).get("countryCode");
        JSONArray list = new JSONArray();
        for (int i = 0; i < m_Mails.size(); i++) {
            JSONObject mail = m_Mails.getJSONObject(i);
            if (isFor(mail, user.countryCode)) {
                list.add(json("id", mail.getString("id"), "title", mail.getString("title"),
                        "content", mail.getString("content"), "state", mailState(user, mail.getString("id"))));
            }
        }
        reply(exchange, 200, json("errorCode", "200", "data", list));
    }

    /**
     * Body {mailId, userId, state}: states only move forward. errorCode 401 for a mail id this user
     * has not got (by the country of the last list request), 402 for a state not above the current.
     */
    private static void changeMailState(HttpExchange exchange, User user) throws IOException {
        JSONObject request = bodyObject(exchange);
        if (request == null || !String.valueOf(user.userId).equals(request.getString("userId"))) {
            reply(exchange, 200, json("errorCode", "403", "message", "userId is not this user's", "data", json("state", 0)));
            return;
        }
        String mailId = request.getString("mailId");
        JSONObject mail = null;
        for (int i = 0; i < m_Mails.size(); i++) {
            if (m_Mails.getJSONObject(i).getString("id").equals(mailId) && isFor(m_Mails.getJSONObject(i), user.countryCode)) {
                mail = m_Mails.getJSONObject(i);
            }
        }
        Integer state = request.getInteger("state");
        if (mail == null) {
            reply(exchange, 200, json("errorCode", "401", "message", "no such mail", "data", json("state", 0)));
        } else if (state == null || state <= mailState(user, mailId)) {
            reply(exchange, 200, json("errorCode", "402", "message", "mail state cannot go back", "data", json("state", 0)));
        } else {
            m_MailStates.put(user.userId + "/" + mailId, state);
            reply(exchange, 200, json("errorCode", "200", "data", json("state", state)));
        }
    }

    /** A mail without "countries" goes to every country. */
    private static boolean isFor(JSONObject mail, String countryCode) {
        JSONArray countries = mail.getJSONArray("countries");
        return countries == null || countries.contains(countryCode);
    }

    private static int mailState(User user, String mailId) {
        Integer state = m_MailStates.get(user.userId + "/" + mailId);
        return state == null ? 0 : state;
    }
}
