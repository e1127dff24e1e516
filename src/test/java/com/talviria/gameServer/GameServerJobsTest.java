/*
 * Runs the SDK's game server features end to end against the test server in the stubserver
 * package: fetching the server address list, tourist, Facebook and Google login, cloud save, gem
 * changes, redeem codes and mail. Most SDK calls answer on other threads, so each call gets a Got
 * and the test blocks in Got.await until one answer arrives. Messages sent to the game engine are
 * checked through their log lines with awaitUnity, and analytics through tracked. start() must run
 * before logging in: it sets a new Android id, starts the SDK and waits for the address list. The
 * device id it sets also serves as the login code the server knows the player by.
 */
package com.talviria.gameServer;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sdk.warriorServer.GameDataBridge;
import com.sdk.warriorServer.RedeemCodeBridge;
import com.talviria.SdkTestBase;
import com.talviria.common.WarriorLoginType;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataUploadCallback;
import com.talviria.gameServer.gameData.WarriorGameServerModifyDiamondCallback;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.mail.WarriorGSChangeMailStateCallback;
import com.talviria.gameServer.mail.WarriorGSRequestMailCallback;
import com.talviria.gameServer.mail.WarriorGameServerMail;
import com.talviria.gameServer.mail.WarriorGameServerMailInfo;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.GameApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 8: server address, login, cloud save, redeem code and mail, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameServerJobsTest extends SdkTestBase {

    /** Records the one answer of any of the SDK's callbacks. */
    static class Got implements WarriorLoginCallBack<WarriorLoginUnifyResult>, WarriorGSRequestMailCallback,
            WarriorGSChangeMailStateCallback, WarriorGameServerDataUploadCallback, WarriorGameServerModifyDiamondCallback, WarriorHttpCallback {
        /**
         * volatile because the SDK writes these fields from its worker threads while the test
         * thread polls them.
         */
        volatile Object ok;
        volatile String failed;

        public void onSuccess(WarriorLoginUnifyResult result) { ok = result; }
        public void onSuccess(List<WarriorGameServerMailInfo> mails) { ok = mails; }
        /**
         * A success with no value is recorded as true.
         */
        public void onSuccess() { ok = true; }
        public void onSuccess(String body) { ok = body; }
        public void onFailed(String error) { failed = error; }
        /**
         * The code and body are joined with a space, for example "400 " followed by the body.
         */
        public void onFailed(int code, String body) { failed = code + " " + body; }
        public void onThrow(String message) { failed = message; }

        /**
         * Waits until either field is set; nothing is cleared, so each Got is meant for one call.
         */
        Got await() {
            SdkTestBase.await(() -> ok != null || failed != null);
            return this;
        }
    }

    /**
     * Static so that later logins in the same test can reuse the id that start() set, for example
     * as the Facebook user id.
     */
    private static String s_LastDevice = "";

    /** Starts the SDK and waits for the server address, with a new device id. */
    private void start() {
        s_LastDevice = "device-" + System.nanoTime();
        // The SDK reads this Android id for tourist login; without it the server refuses the login
        // with 1003.
        Settings.System.putString(activity.getContentResolver(), "android_id", s_LastDevice);
        initSdk();
        await(() -> WarriorGameServer.getInstance().isRequestDynamicFinish());
    }

    private Got login(int type) {
        Got got = new Got();
        WarriorLogin.getInstance().login(activity, type, got);
        return got;
    }

    private WarriorLoginUnifyResult touristLogin() {
        start();
        Got got = login(WarriorLoginType.Tourist).await();
        assertNull(got.failed);
        return (WarriorLoginUnifyResult) got.ok;
    }

    /** Answers the activity the provider's stand-in started, as the host forwards it. */
    private void answer(int resultCode, Intent data) {
        // Takes the request code of the activity the SDK started for a result and passes it back
        // through WarriorGame, as the host app would. It must follow the login that started that
        // activity, and each call uses up one started activity.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        WarriorGame.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private static boolean tracked(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Analytics events are matched by a pattern against their logged JSON under this tag.
        return ShadowLog.getLogsForTag("ThinkingAnalytics").stream().anyMatch(l -> pattern.matcher(l.msg).find());
    }

    private static void awaitUnity(String text) {
        await(() -> logged("Unity", "CallToUnity CWarriorServerSDK." + text));
    }

    @Test
    public void serverAddressComesFromTheWhitelist() throws Exception {
        // Blocking the HTTP thread for up to 10 s holds back the address request, so the test can
        // see the state before the list arrives.
        CountDownLatch gate = new CountDownLatch(1);
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        initSdk();
        WarriorGameServer server = WarriorGameServer.getInstance();
        assertFalse(server.isRequestDynamicFinish());
        // Until the list arrives, the login URL uses the default host, and a tourist login fails
        // at once with 1000.
        assertEquals("https://server2.gamehost.example/gameapi/v1/users/login", server.getLoginUrl());
        assertEquals("1000", login(WarriorLoginType.Tourist).failed);
        // Releasing the gate lets the queued address request run.
        gate.countDown();

        await(server::isRequestDynamicFinish);
        // After the list arrives, URLs are built on the host it names.
        assertEquals("https://server1.gamehost.example/gameapi/v1/mail/getUserMail", server.getRequestMailListUrl());
        assertEquals("https://server1.gamehost.example/gameapi/v1/data/gem/add?gem=", server.getModifyDiamondUrl());
        assertEquals("10001", server.getHeaders(false).get("X-WRE-APP-ID"));
        // Before login, headers carry the app id but no token.
        assertFalse(server.getHeaders(false).containsKey("X-WRE-TOKEN"));
    }

    @Test
    public void touristLoginGivesTheServerUser() {
        WarriorLoginUnifyResult first = touristLogin();
        String token = WarriorGameServerLogin.getInstance().getToken();

        // A second login returns the same server user but replaces the token.
        WarriorLoginUnifyResult again = (WarriorLoginUnifyResult) login(WarriorLoginType.Tourist).await().ok;
        assertEquals(first.getServerUserId(), again.getServerUserId());
        assertNotEquals(token, WarriorGameServerLogin.getInstance().getToken());
        assertTrue(Long.parseLong(again.getLoginTime()) > 0);
        // Two logins at once: each caller gets its own answer.
        Got one = login(WarriorLoginType.Tourist), two = login(WarriorLoginType.Tourist);
        assertEquals(first.getServerUserId(), ((WarriorLoginUnifyResult) one.await().ok).getServerUserId());
        assertEquals(first.getServerUserId(), ((WarriorLoginUnifyResult) two.await().ok).getServerUserId());
        // Waits for analytics to log a successful login result of 1 and the server user id.
        await(() -> tracked("\"login_login_result\":1[,}]") && tracked("warrior_game_server_user_id\":\"" + first.getServerUserId()));
    }

    @Test
    public void loginFailures() {
        initSdk();
        await(() -> WarriorGameServer.getInstance().isRequestDynamicFinish());
        // An unknown login type fails at once with 1001, so there is no await.
        assertEquals("1001", login(99).failed);
        // No Android id: the server refuses a login without a code.
        assertEquals("1003", login(WarriorLoginType.Tourist).await().failed);
        // Analytics record the server's 400 as the failure reason.
        await(() -> tracked("\"login_error_reason\":\"code:400\""));
    }

    @Test
    public void facebookLoginThroughActivityResult() {
        start();
        Got cancelled = login(WarriorLoginType.Facebook);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled result fails the login with 1004 as soon as it is passed back.
        assertEquals("1004", cancelled.failed);

        Got failed = login(WarriorLoginType.Facebook);
        answer(Activity.RESULT_OK, new Intent());
        // An OK result without a user id fails with 1002.
        assertEquals("1002", failed.failed);

        Got got = login(WarriorLoginType.Facebook);
        // Using the device id as the Facebook user id maps to the same server user as a tourist
        // login with that device.
        answer(Activity.RESULT_OK, new Intent().putExtra("user_id", s_LastDevice));
        WarriorLoginUnifyResult viaFacebook = (WarriorLoginUnifyResult) got.await().ok;
        WarriorLoginUnifyResult viaTourist = (WarriorLoginUnifyResult) login(WarriorLoginType.Tourist).await().ok;
        assertEquals(viaTourist.getServerUserId(), viaFacebook.getServerUserId());
    }

    @Test
    public void googleLoginThroughActivityResult() {
        start();
        Got cancelled = login(WarriorLoginType.Google);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("1004", cancelled.failed);
        // Analytics count it as a cancel (14), under the Google label.
        await(() -> tracked("\"login_login_result\":14[,}]") && tracked("\"login_login_type\":\"google\""));

        Got failed = login(WarriorLoginType.Google);
        answer(Activity.RESULT_OK, new Intent());
        // Google's OK result without an id fails with "13", not Facebook's 1002.
        assertEquals("13", failed.failed);

        Got got = login(WarriorLoginType.Google);
        answer(Activity.RESULT_OK, new Intent().putExtra("id", "google-" + s_LastDevice));
        assertTrue(got.await().ok instanceof WarriorLoginUnifyResult);
    }

    @Test
    public void cloudSaveRoundTrip() {
        start();
        GameDataBridge.UploadData("{\"level\":3}");
        GameDataBridge.RequestData();
        GameDataBridge.DeleteData();
        // Before login, all three bridge calls report failure at once.
        assertTrue(logged("Unity", "UploadDataFail") && logged("Unity", "GameDataFail") && logged("Unity", "DeleteDataFail"));

        Got empty = new Got();
        WarriorGameServerData.getInstance().uploadGameData("", empty);
        // Empty data is refused with 1001 before any request is sent.
        assertEquals("1001", empty.failed);
        String userId = ((WarriorLoginUnifyResult) login(WarriorLoginType.Tourist).await().ok).getServerUserId();
        String data = "{\"level\":7,\"items\":[1,2]}";
        GameDataBridge.UploadData(data);
        awaitUnity("UploadDataSuccess");
        // Two uploads at once must each get their own success.
        Got firstUpload = new Got(), secondUpload = new Got();
        WarriorGameServerData.getInstance().uploadGameData(data, firstUpload);
        WarriorGameServerData.getInstance().uploadGameData(data, secondUpload);
        assertEquals(true, firstUpload.await().ok);
        assertEquals(true, secondUpload.await().ok);
        GameDataBridge.RequestData();
        awaitUnity("GameDataSuccess: " + data);

        GameDataBridge.DeleteData();
        awaitUnity("DeleteDataSuccess");
        // Clearing the log keeps earlier GameDataSuccess lines from matching the next check.
        ShadowLog.clear();
        GameDataBridge.RequestData();
        awaitUnity("GameDataSuccess: ");
        // After the delete, the saved data comes back empty, with no trace of the earlier level.
        assertFalse(logged("Unity", "level"));

        Got gems = new Got();
        WarriorGameServerData.getInstance().modifyDiamondData(50, gems);
        assertEquals(true, gems.await().ok);
        // The server now holds 50 gems for this user.
        assertEquals(50, GameApi.gems(userId));

        // The same player logging in elsewhere gets a new token, and the server refuses the old one.
        Got elsewhere = new Got();
        // Posts the same login code directly, which starts a new session for the same user.
        WarriorHttpTools.doHttpPost(WarriorGameServer.getInstance().getLoginUrl(), "{\"code\":\"" + s_LastDevice + "\"}",
                WarriorGameServer.getInstance().getHeaders(false), elsewhere);
        assertTrue(elsewhere.await().ok.toString().contains(userId));
        Got refused = new Got();
        WarriorGameServerData.getInstance().uploadGameData(data, refused);
        // The SDK still holds the old token, so the upload is refused with 1002.
        assertEquals("1002", refused.await().failed);
    }

    @Test
    public void redeemCodePaysOutOnce() {
        start();
        RedeemCodeBridge.requestRedeemCodeReward("WELCOME2024");
        // Before login the redeem request fails.
        awaitUnity("CodeAwardFail");
        login(WarriorLoginType.Tourist).await();

        ShadowLog.clear();
        RedeemCodeBridge.requestRedeemCodeReward("WELCOME2024");
        // The reward arrives as a list of pairs, here two items.
        awaitUnity("CodeAwardSuccess: [[\"101\",\"5\"],[\"102\",\"1\"]]");
        for (String code : new String[] {"WELCOME2024", "NO-SUCH-CODE"}) {
            // The log is cleared on each pass so an earlier success line cannot count.
            ShadowLog.clear();
            RedeemCodeBridge.requestRedeemCodeReward(code);
            // Both a code already used and an unknown code fail.
            awaitUnity("CodeAwardFail");
            assertFalse(logged("Unity", "CodeAwardSuccess"));
        }
    }

    @Test
    public void mailForTheCountryAndItsState() {
        start();
        Got notLoggedIn = new Got();
        WarriorGameServerMail.getInstance().requestMailList(notLoggedIn);
        // Before login the mail request fails with a message and no server call.
        assertEquals("未登录", notLoggedIn.failed);
        login(WarriorLoginType.Tourist).await();

        Got list = new Got();
        WarriorGameServerMail.getInstance().requestMailList(list);
        @SuppressWarnings("unchecked")
        List<WarriorGameServerMailInfo> mails = (List<WarriorGameServerMailInfo>) list.await().ok;
        // The player receives mails with ids 1, 2 and 3, in that order.
        assertEquals("[1, 2, 3]", mails.stream().map(m -> m.id).collect(Collectors.toList()).toString());
        assertEquals("Summer sale", mails.get(2).title);
        // A new mail starts in state 0.
        assertEquals(0, mails.get(2).state);

        assertEquals(true, changeState("3").ok);
        // A state change succeeds once; repeating it is refused because the state cannot go back,
        // and an unknown id is refused too.
        assertEquals("邮件状态无法回退", changeState("3").failed);
        assertEquals("邮件id不存在", changeState("4").failed);
    }

    private static Got changeState(String mailId) {
        Got got = new Got();
        WarriorGameServerMail.getInstance().changeMailState(mailId, got);
        // Blocks until the change answers, so the assertions can read the result directly.
        return got.await();
    }
}
