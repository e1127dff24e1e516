/*
 * Full-screen player for a local rewarded ad: it plays the raw video chosen in
 * WarriorRewardedAdData and reports impression, failure, close and reward to the WarriorRewardedAd
 * singleton. The reward comes from a countdown set to the video's remaining time, not from the
 * completion listener. onPause saves the position and cancels the countdown. onResume seeks back,
 * and the seek-complete listener set on first prepare restarts the countdown for the time left.
 * Close is reported from the close button or from onDestroy, not both.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talviria.R;

public class WarriorMediaActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WarriorMediaActivity";

    /**
     * Set to the newest instance on create, and cleared on destroy only if it still points to this
     * one, so an older instance's destroy leaves a newer one in place.
     */
    private static WarriorMediaActivity m_Inst;

    private VideoView m_VideoView;

    /**
     * Length in milliseconds, read once on first prepare; the remaining-time countdown is computed
     * from it.
     */
    private int m_VideoDuration = 0;

    /**
     * Null before the first seek completes and again after the reward, so onResume treats non-null
     * as a reward still pending.
     */
    private CountDownTimer m_CountDownTimer;

    private MediaPlayer m_MediaPlayer;

    private boolean m_IsPlaying = false;

    /**
     * Position in milliseconds saved in onPause; it is 0 on first start, so the first seek begins
     * at the start.
     */
    private int m_PosOfVideoWhenPaused = 0;

    /**
     * Set when the close button has already reported the close, so onDestroy does not report it
     * again.
     */
    private boolean m_IsClickClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.warrior_reward_ad_activity);

        m_PosOfVideoWhenPaused = 0;
        m_Inst = this;
        m_IsClickClose = false;
        m_IsPlaying = false;

        bindComponent();
    }


    private void bindComponent() {
        m_VideoView = findViewById(R.id.warrior_reward_ad_show);
        WarriorRewardedAdData.RewardedAdInfo adInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();
        // Builds an android.resource URI from the package name and the chosen ad's raw resource
        // id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + adInfo.rawId);
        m_VideoView.setVideoURI(uri);
        //创建MediaController对象

        MediaController mediaController = new MediaController(this);

        mediaController.setVisibility(View.INVISIBLE);

        //VideoView与MediaController建立关联
        m_VideoView.setMediaController(mediaController);

        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Toast.makeText(WarriorMediaActivity.this, "onPrepared", Toast.LENGTH_SHORT).show();

                // Registered on the player itself, so it stays after the prepared listener is
                // cleared below and fires for every later seek, including those from onResume.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {

                        m_VideoView.resume();

                        // Counts down only the unwatched part: with a 30000 ms video paused at
                        // 12000 ms, the reward comes after 18000 ms.
                        initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
                    }
                });


                m_VideoView.start();

                // Playback has started: the ad's impression is reported once, from this first prepare.
                WarriorRewardedAd.getInstance().adImpressionRevenueCallback();

                m_VideoDuration = m_VideoView.getDuration();

                Log.e(TAG, "时长:" + mediaPlayer.getDuration());

                Log.e(TAG, "pos:" + m_PosOfVideoWhenPaused);

                m_MediaPlayer = mediaPlayer;

                // This seek is what leads to onSeekComplete and so to the first countdown.
                m_VideoView.seekTo(m_PosOfVideoWhenPaused);

                // Cleared so that a later prepare does not report a second impression or seek
                // again from here.
                m_VideoView.setOnPreparedListener(null);

            }
        });

        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // A playback error reports failure and finishes the activity; onDestroy then also
                // reports a close, since the close button was not used.
                WarriorRewardedAd.getInstance().adFailedCallback("播放失败");

                WarriorMediaActivity.this.finish();

                return false;
            }
        });

        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

    private void initCountDown(int duration) {
        // Any running countdown is cancelled first, so only one timer is live at a time.
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
        }
        m_CountDownTimer = new CountDownTimer(duration, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.e(TAG, "tick finish");
                // Rewarded: a later resume does not count down again.
                m_CountDownTimer = null;
                WarriorRewardedAd.getInstance().adRewardCallback();
            }
        }.start();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (m_VideoView != null) {
            m_VideoView.start();
            // Once prepared and until the reward, the seek back to the paused position restarts the
            // countdown for the time left, from onSeekComplete.
            if (m_MediaPlayer != null && m_CountDownTimer != null) {
                m_VideoView.seekTo(m_PosOfVideoWhenPaused);
            }
        }
        Toast.makeText(this, "onResume", Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_VideoView != null) {
            // Saved before pausing so the next resume can seek back and compute the time left.
            m_PosOfVideoWhenPaused = m_VideoView.getCurrentPosition();
            Log.e(TAG, "pause , pos : " + m_PosOfVideoWhenPaused);

            if (m_VideoView.canPause()) {
                Toast.makeText(this, "onPause", Toast.LENGTH_LONG).show();
                m_VideoView.pause();
            }

            // 倒计时在视频准备好之前尚未创建
            if (m_CountDownTimer != null) {
                // Cancelled so that the reward does not come while the ad is paused.
                m_CountDownTimer.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits other than the close button, such as the finish after a playback error.
        if (!m_IsClickClose) {
            WarriorRewardedAd.getInstance().adCloseCallback();
        }
        Log.e(TAG, "onDestroy");
        if (m_Inst == this) {
            m_Inst = null;
        }
        Toast.makeText(this, "onDestroy", Toast.LENGTH_LONG).show();
        if (m_VideoView != null) {
            m_VideoView.stopPlayback();

            m_VideoView.setOnCompletionListener(null);
            m_VideoView.setOnPreparedListener(null);
            m_VideoView.setOnErrorListener(null);
            m_VideoView.suspend();
            m_VideoView = null;
        }
    }

    /**
     * Left empty so the back key does not close the ad before the reward.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            m_IsClickClose = true;
            WarriorRewardedAd.getInstance().adCloseCallback();
            finish();
        } else if (v.getId() == R.id.btn_audio_close) {
            // Muting also pauses the video and sets both channel volumes to 0; the unmute branch
            // restarts playback at full volume.
            m_VideoView.pause();
            if (m_MediaPlayer != null) {
                m_MediaPlayer.setVolume(0, 0);
            }

        } else if (v.getId() == R.id.btn_audio_open) {
            m_VideoView.start();
            if (m_MediaPlayer != null) {
                m_MediaPlayer.setVolume(1, 1);
            }


        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Toast.makeText(this, "onStop", Toast.LENGTH_LONG).show();
        Log.e(TAG, "enter Stop");
    }
}
