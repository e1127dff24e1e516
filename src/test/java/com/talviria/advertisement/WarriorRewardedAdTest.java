package com.talviria.advertisement;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.talviria.R;
import com.talviria.SdkTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarriorRewardedAdTest extends SdkTestBase {

    private final List<String> m_Calls = new ArrayList<>();

    @After
    public void realTimerOff() {
        System.clearProperty("robolectric.useRealCountDownTimer");
    }

    /** Shows the ad and starts the activity it asked for, as the system would. */
    private ActivityController<WarriorMediaActivity> showAd() {
        WarriorRewardedAd ad = WarriorRewardedAd.getInstance();
        ad.initSDK(activity);
        ad.setAdListener(new WarriorRewardedAd.AdListener() {
            public void onAdImpressionRevenue(double revenue, String name) { m_Calls.add("revenue"); }
            public void onAdFailed(String msg) { m_Calls.add("failed " + msg); }
            public void onAdClose() { m_Calls.add("close"); }
            public void onAdReward(boolean isReward) { m_Calls.add("reward " + isReward); }
        });
        assertTrue(ad.isReady());
        ad.showAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarriorMediaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WarriorMediaActivity.class, intent).setup();
    }

    private static ShadowVideoView video(WarriorMediaActivity media) {
        return shadowOf((VideoView) media.findViewById(R.id.warrior_reward_ad_show));
    }

    @Test
    public void countdownRewardsAndCloseButtonClosesOnce() throws Exception {
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        ActivityController<WarriorMediaActivity> controller = showAd();
        WarriorMediaActivity media = controller.get();
        ShadowVideoView video = video(media);
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.reward_ad_1));

        // The player prepares a 3 s video and finishes the seek that starts the countdown.
        video.setDuration(3000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoURIString());
        player.prepare();
        video.getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowVideoView.START, video.getPrevVideoState());
        shadowOf(player).invokeSeekCompleteListener();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(m_Calls.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of("reward true"), m_Calls);

        media.findViewById(R.id.btn_audio_close).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        media.findViewById(R.id.btn_audio_open).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        media.onBackPressed();
        assertFalse(media.isFinishing());
        media.findViewById(R.id.btn_close).performClick();
        assertTrue(media.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("reward true", "close"), m_Calls);
    }

    @Test
    public void playbackErrorFailsThenCloses() {
        ActivityController<WarriorMediaActivity> controller = showAd();
        video(controller.get()).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("failed 播放失败", "close"), m_Calls);
    }

    @Test
    public void beforeInitEveryCallOnlyLogs() {
        WarriorRewardedAd ad = WarriorRewardedAd.getInstance();
        ad.setAdListener(null);
        assertFalse(ad.isReady());
        ad.showAd();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("WarriorRewardedAd", "未初始化,无法展示广告"));
    }
}
