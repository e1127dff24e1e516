/*
 * Shows a small, muted, looping video overlay on an activity's content area. Touching it notifies
 * an optional listener and opens a configured conversion link in a viewer activity. init must run
 * once first: it checks the config value, builds the container and video view, loads the bundled
 * clip and wires the touch handler, leaving everything invisible. show then repositions the
 * container with a gravity and dip margins and makes it visible, and hide makes it invisible
 * again. A single shared instance holds the activity, views and listener for all callers.
 */
package com.talviria.littleSquareAd;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.talviria.R;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.core.WarriorGame;

public class WarriorLittleSquareAd {
    private   static WarriorLittleSquareAd m_Inst = null;
    private final static String TAG = "WarriorLittleSquareAd";
    /**
     * Set only at the very end of init. show, hide and dip2px check it, so until init has finished
     * they log and return, or return 0.
     */
    private   boolean                m_IsInited = false;
    private   Activity               m_BindActivity = null;
    private   RelativeLayout         m_LayoutContainer = null;
    private   VideoView              m_VideoView;
    private   AdListener             m_AdListener;

    public interface AdListener{
        public void onClickAd();
    };
    public static WarriorLittleSquareAd getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorLittleSquareAd();
        }
        return m_Inst;
    }
    public void init(Activity bindActivity){
        if(m_IsInited){
            Log.e(TAG, "重复初始化");
            return;
        }
        // The conversion URL is read here only to gate setup: an empty value stops init before any
        // view is built, so show and hide keep logging and returning. It is read again on each
        // touch.
        String url = WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url");
        if(url.equals("")){
            Log.e(TAG, "参数未配置");
            return;
        }

        m_BindActivity = bindActivity;
        bindView();

        loadVideoRes();
        registerListener();

        // Both views start hidden; only show makes them visible.
        m_VideoView.setVisibility(View.INVISIBLE);
        m_LayoutContainer.setVisibility(View.INVISIBLE);
        m_IsInited = true;
    }
    private void bindView(){
        m_LayoutContainer = new RelativeLayout(m_BindActivity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                dip2px(80), dip2px(96)
        );
        flp.gravity = Gravity.RIGHT | Gravity.TOP;
        flp.setMargins(0, dip2px(50), dip2px(50), 0);
        m_LayoutContainer.setLayoutParams(flp);
        m_LayoutContainer.setBackgroundResource(R.drawable.warrior_little_ad_bg);

        m_VideoView = new VideoView(m_BindActivity);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        rlp.setMargins(16, 12, 16, 36);
        m_VideoView.setLayoutParams(rlp);
        m_LayoutContainer.addView(m_VideoView);

        // android.R.id.content is the activity's content FrameLayout, which is why the container
        // carries FrameLayout.LayoutParams; the container is added last, so it is drawn above the
        // existing content.
        ViewGroup vg = m_BindActivity.findViewById(android.R.id.content);
        vg.addView(m_LayoutContainer);
    }
    private void loadVideoRes(){
        // An android.resource URI made of the package name and a raw resource id points the
        // VideoView at the clip bundled with the app.
        Uri uri = Uri.parse("android.resource://"+ m_BindActivity.getPackageName()+"/" + R.raw.reward_ad_1);
        m_VideoView.setVideoURI(uri);

        MediaController mc = new MediaController(m_BindActivity);
        mc.setVisibility(View.INVISIBLE);
        m_VideoView.setMediaController(mc);

        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {

                    }
                });
                // Once prepared, the clip loops with both channel volumes at 0 and starts at once,
                // so it plays even while the container is still invisible.
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);
                m_VideoView.start();
            }
        });
        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
                // Returning false tells the player this listener did not handle the error, leaving
                // VideoView's default error handling in place.
                return false;
            }
        });
        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

            }
        });
    }
    private void registerListener(){
        m_VideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The listener is optional, and the link opens whether or not one is set.
                // Returning false leaves the touch event unconsumed.
                if(m_AdListener != null){
                    m_AdListener.onClickAd();
                }
                openAppsflyerURL();
                return false;
            }
        });
    }
    private void openAppsflyerURL(){
        String url = WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url");
        String gaid = "";
        try{
            // Any failure fetching the advertising ID is swallowed and gaid stays empty, so the
            // link still opens.
            gaid = AdvertisingIdClient.getAdvertisingIdInfo(m_BindActivity).getId();
        }
        catch (Exception e){   }
        // The config value is used as a String.format pattern with the advertising ID filling its
        // placeholder, e.g. a pattern ending "?id=%s" with ID "abc" gives a URI ending "?id=abc".
        Uri uri = Uri.parse(String.format(url, gaid));
        Intent intent = new Intent();
        // ACTION_VIEW lets the system choose an activity for the URI; startActivity throws if none
        // can handle it.
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        m_BindActivity.startActivity(intent);
    }
    private int dip2px(float dipValue) {
        // Returns 0 whenever m_IsInited is false.
        if(!m_IsInited){
            return 0;
        }
        float scale = m_BindActivity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 33 dip at density 1.5 gives 49.5 + 0.5 = 50.0, cast to 50.
        return (int) (dipValue * scale + 0.5f);
    }
    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public  void setAdListener(AdListener adListener){
        m_AdListener = adListener;
    }
    /**
     * Margins are given in dip and converted here, and the 80×96 dip size is applied again on
     * every call. For example, Gravity.RIGHT | Gravity.TOP with top and right set to 50 places the
     * box 50 dip from the top-right corner.
     */
    public  void show(int parentGravity, float left, float top, float right, float bottom) {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化(show)");
            return;
        }
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                dip2px(80), dip2px(96)
        );
        flp.gravity = parentGravity;
        flp.setMargins(dip2px(left), dip2px(top), dip2px(right), dip2px(bottom));
        m_LayoutContainer.setLayoutParams(flp);
        m_LayoutContainer.setVisibility(View.VISIBLE);
        m_VideoView.setVisibility(View.VISIBLE);
    }
    public  void hide(){
        if (!m_IsInited) {
            Log.e(TAG, "未初始化(hide)");
            return;
        }
        // Only visibility changes here; the looping video is not paused.
        m_LayoutContainer.setVisibility(View.INVISIBLE);
        m_VideoView.setVisibility(View.INVISIBLE);
    }
}
