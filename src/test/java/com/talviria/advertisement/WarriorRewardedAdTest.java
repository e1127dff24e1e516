/*
 * Tests the rewarded ad under Robolectric. showAd starts the ad's media activity from the host,
 * and the test builds that activity from the intent. prepare gives the video a prepared
 * MediaPlayer of a set length, and tap sends touch events through the window. A shadow VideoView
 * routes seeks and positions to that player. The tests check the listener's calls in order: the
 * impression on prepare, one reward once the video's length has played even across a pause, one
 * close, failure then close on a playback error, and only a log before init.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.talviria.R;
import com.talviria.SdkTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WarriorRewardedAdTest.PlayerVideoView.class)
public class WarriorRewardedAdTest extends SdkTestBase {

    /** VideoView as on a device: a seek goes to the prepared player, which reports it done, and the position is the player's. */
    @Implements(VideoView.class)
    public static class PlayerVideoView extends ShadowVideoView {
        /**
         * Set by prepare and cleared by showAd, so the position reads 0 until a player is prepared
         * and no player is carried over from an earlier test.
         */
        static MediaPlayer s_Player;

        @Implementation
        protected void seekTo(int msec) {
            s_Player.seekTo(msec);
        }

        @Implementation
        protected int getCurrentPosition() {
            return s_Player == null ? 0 : s_Player.getCurrentPosition();
        }
    }

    /**
     * Each listener call as text in arrival order, e.g. the revenue line, then "reward true", then
     * "close".
     */
    private final List<String> m_Calls = new ArrayList<>();

    @After
    public void realTimerOff() {
        // Clearing the property after each test keeps later tests on Robolectric's default timer.
        System.clearProperty("robolectric.useRealCountDownTimer");
    }

    /** Shows the ad and starts the activity it asked for, as the system would. */
    private ActivityController<WarriorMediaActivity> showAd() {
        WarriorRewardedAd ad = WarriorRewardedAd.getInstance();
        ad.initSDK(activity);
        ad.setAdListener(new WarriorRewardedAd.AdListener() {
            public void onAdImpressionRevenue(double revenue, String name) { m_Calls.add("revenue " + (float) revenue + " " + name); }
            public void onAdFailed(String msg) { m_Calls.add("failed " + msg); }
            public void onAdClose() { m_Calls.add("close"); }
            public void onAdReward(boolean isReward) { m_Calls.add("reward " + isReward); }
        });
        assertTrue(ad.isReady());
        PlayerVideoView.s_Player = null;
        ad.showAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarriorMediaActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the activity sees what the ad put into it.
        return Robolectric.buildActivity(WarriorMediaActivity.class, intent).setup();
    }

    private static ShadowVideoView video(WarriorMediaActivity media) {
        return shadowOf((VideoView) media.findViewById(R.id.warrior_reward_ad_show));
    }

    /** The player prepares a video of the given length; the SDK's seek to its start then completes. */
    private static MediaPlayer prepare(ShadowVideoView video, int duration) throws IOException {
        // The length goes both to the view and to the media info for its URI, because the shadow
        // player learns a file's length only from addMediaInfo.
        video.setDuration(duration);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoURIString());
        player.prepare();
        PlayerVideoView.s_Player = player;
        // The view's prepared listener is called with this player as the system would call it;
        // idling the looper then delivers the seek's completion.
        video.getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static String impression() {
        // The network name comes from the SDK's current ad data, so the expected text follows
        // whichever ad is shown.
        return "revenue 0.01 " + WarriorRewardedAdData.getInstance().getCurrentAdInfo().name;
    }

    /** A finger's tap on the middle of the view, through the window. */
    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre, so the touch goes through the view tree as a
        // real tap does instead of straight to the view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void countdownRewardsAndCloseButtonClosesOnce() throws Exception {
        // The real CountDownTimer follows the looper's clock, so idling by time drives the
        // countdown.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        ActivityController<WarriorMediaActivity> controller = showAd();
        WarriorMediaActivity media = controller.get();
        ShadowVideoView video = video(media);
        // The first ad plays the reward_ad_1 raw resource, whose id ends the URI.
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.reward_ad_1));

        // Playing the 3 s video reports its impression; the seek to its start starts the countdown.
        prepare(video, 3000);
        assertEquals(ShadowVideoView.START, video.getPrevVideoState());
        assertEquals(List.of(impression()), m_Calls);
        // At 2.9 s into the 3 s video only the impression has come; the next 0.2 s crosses 3 s and
        // brings the reward.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(1, m_Calls.size());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(impression(), "reward true"), m_Calls);

        tap(media, R.id.btn_audio_close);
        // btn_audio_close pauses the video and btn_audio_open starts it again.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        tap(media, R.id.btn_audio_open);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Back does not leave the ad; only the close button finishes it, and close is reported
        // once, after destroy.
        media.onBackPressed();
        assertFalse(media.isFinishing());
        media.findViewById(R.id.btn_close).performClick();
        assertTrue(media.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of(impression(), "reward true", "close"), m_Calls);
    }

    @Test
    public void aPausedAdRewardsOnceWhenTheRestHasPlayed() throws Exception {
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        ActivityController<WarriorMediaActivity> controller = showAd();
        MediaPlayer player = prepare(video(controller.get()), 3000);
        // A call comes 1 s in and lasts 10 s.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The player is 1 s in when the pause comes, so 2 s remain.
        shadowOf(player).setCurrentPosition(1000);
        controller.pause();
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        controller.resume();
        // 1.9 s after resume leaves part of the remaining 2 s unplayed, and the next 0.2 s
        // completes it, so the 10 s paused did not count.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(List.of(impression()), m_Calls);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(impression(), "reward true"), m_Calls);

        // Paused and resumed after the reward, it does not reward again.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(List.of(impression(), "reward true"), m_Calls);
    }

    @Test
    public void playbackErrorFailsThenCloses() {
        ActivityController<WarriorMediaActivity> controller = showAd();
        // The error comes through the view's error listener, as the player would raise it.
        video(controller.get()).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The failure carries the SDK's own message, and close follows it.
        assertEquals(List.of("failed 播放失败", "close"), m_Calls);
    }

    @Test
    public void beforeInitEveryCallOnlyLogs() {
        WarriorRewardedAd ad = WarriorRewardedAd.getInstance();
        // A null listener is accepted before init; after that, isReady is false and showAd starts
        // no activity and only logs.
        ad.setAdListener(null);
        assertFalse(ad.isReady());
        ad.showAd();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("WarriorRewardedAd", "未初始化,无法展示广告"));
    }
}
