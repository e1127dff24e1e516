/*
 * Tests Facebook game invites and recommender handling by playing the part of the activities the
 * SDK starts. It finishes them through WarriorGame.onActivityResult, using the request code
 * Robolectric recorded. loginWithFacebook() completes a Facebook login, which the invite and
 * recommender calls need. Invite answers are recorded in order in m_Calls. Recommenders are
 * fetched twice at once and then deleted on the Graph side, and both calls fail at once when
 * nobody is logged in.
 */
package com.talviria.invite;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.talviria.SdkTestBase;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFBLoginResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.OtherServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarriorFacebookInviteTest extends SdkTestBase {

    /**
     * Collects invite outcomes in arrival order, so one assertion checks the whole sequence.
     */
    private final List<String> m_Calls = new ArrayList<>();

    private final InviteCallback m_Callback = new InviteCallback() {
        public void onSuccess() { m_Calls.add("success"); }
        public void onCancel() { m_Calls.add("cancel"); }
        public void onFailed() { m_Calls.add("failed"); }
    };

    /**
     * Login results are ignored. Only the access token it leaves behind matters to the tests.
     */
    private void loginWithFacebook() {
        WarriorFacebookLogin.getInstance().login(activity, new WarriorLoginCallBack<WarriorFBLoginResult>() {
            public void onSuccess(WarriorFBLoginResult result) { }
            public void onFailed(String error) { }
        });
        // Reuses the request code of the activity the login started, so the result is routed back
        // to the login flow.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        WarriorGame.getInstance().onActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-1"));
    }

    /** Invites and answers the request dialog the way the game request activity would. */
    private void inviteAnswered(int resultCode, Intent answer) {
        // The data map is sent as JSON in the dialog's data extra, as the next assertions check.
        WarriorFacebookInvite.getInstance().invite(activity, "Join me", Collections.singletonMap("inviter", "10001"), m_Callback);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Join me", dialog.intent.getStringExtra("message"));
        assertEquals("{\"inviter\":\"10001\"}", dialog.intent.getStringExtra("data"));
        WarriorGame.getInstance().onActivityResult(dialog.requestCode, resultCode, answer);
    }

    @Test
    public void inviteReportsSuccessCancelAndError() {
        loginWithFacebook();
        // An OK result with a request id and recipients counts as success.
        inviteAnswered(Activity.RESULT_OK, new Intent().putExtra("request_id", "r1")
                .putStringArrayListExtra("recipients", new ArrayList<>(List.of("fb-2"))));
        // A cancelled result with no intent counts as cancel.
        inviteAnswered(Activity.RESULT_CANCELED, null);
        // An OK result with an empty intent counts as failure.
        inviteAnswered(Activity.RESULT_OK, new Intent());
        assertEquals(List.of("success", "cancel", "failed"), m_Calls);
    }

    private static GetRecommenderCallback<GetRecommenderResult> answerTo(AtomicReference<GetRecommenderResult> got) {
        return new GetRecommenderCallback<GetRecommenderResult>() {
            public void onSuccess(GetRecommenderResult result) { got.set(result); }
            public void onFailed(GetRecommenderResult result) { got.set(result); }
        };
    }

    @Test
    public void recommendersComeFromGraphAndAreDeletedThere() {
        loginWithFacebook();
        // Two separate holders, so each of the concurrent fetches can be checked on its own.
        AtomicReference<GetRecommenderResult> got = new AtomicReference<>(), again = new AtomicReference<>();
        WarriorFacebookInvite.getInstance().getRecommenders(answerTo(got));
        // A second fetch before the first reply: each caller gets its own answer.
        WarriorFacebookInvite.getInstance().getRecommenders(answerTo(again));
        await(() -> got.get() != null && again.get() != null);
        assertTrue(got.get().result && again.get().result);
        // The recommenders are the raw data strings of the app requests, in the order the Graph
        // returns them.
        assertEquals(List.of("{\"inviter\":\"10001\",\"level\":\"12\"}", "{\"inviter\":\"10002\",\"guild\":\"Ravens\"}"),
                got.get().recommenders);

        String token = AccessToken.getCurrentAccessToken().getToken();
        // Both app requests are still stored for this token before the delete.
        assertEquals(2, OtherServices.appRequests(token).size());
        WarriorFacebookInvite.getInstance().deleteRecommendersData();
        // Deletion runs in the background, so the test waits until no requests remain for the
        // token.
        await(() -> OtherServices.appRequests(token).isEmpty());
    }

    @Test
    public void notLoggedInFailsAtOnce() {
        WarriorFacebookInvite invite = WarriorFacebookInvite.getInstance();
        invite.invite(activity, "Join me", Map.of(), m_Callback);
        // With no login, the invite fails synchronously and starts no dialog.
        assertEquals(List.of("failed"), m_Calls);
        assertNull(shadowOf(activity).getNextStartedActivity());

        AtomicReference<GetRecommenderResult> got = new AtomicReference<>();
        invite.getRecommenders(new GetRecommenderCallback<GetRecommenderResult>() {
            // A success stores null, so the next line would throw. Only an onFailed delivered
            // synchronously, before that check, passes.
            public void onSuccess(GetRecommenderResult result) { got.set(null); }
            public void onFailed(GetRecommenderResult result) { got.set(result); }
        });
        assertFalse(got.get().result);
    }
}
