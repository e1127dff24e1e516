/*
 * Starts the IronSource mediation SDK and its ad-quality SDK for one bound activity, then routes
 * each impression's revenue to the rewarded or interstitial wrapper according to the impression's
 * ad unit. initSDK must run first, because it stores the activity that showDebugger, onResume and
 * onPause need. Each of those three returns silently while no activity is bound. The impression
 * listener is added inside the init-complete callback, just before the caller's onInitialized
 * runs.
 */
package com.talviria.thirdPartyAd;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.talviria.core.WarriorGame;

public class WarriorTPAdSdk {

    private static final String TAG = "WarriorTPAdSdk";
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static WarriorTPAdSdk m_Inst = null;
    private Activity m_BindActivity;
    private boolean m_IsInited = false;
    private WarriorTPRewardedAd tp;
    public static WarriorTPAdSdk getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorTPAdSdk();
        }

        return m_Inst;
    }

    public void initSDK(Activity activity, String appKey, InitializaitonListener listener) {
        if (m_IsInited) {
            Log.e(TAG,"init repeatly");
            return;
        }

        if (activity == null) {
            Log.e(TAG,"activity is null");
            return;
        }

        // The flag is set before IronSource.init is called, so a second call made while
        // initialization is still pending is also rejected. A null activity returns earlier and
        // leaves the flag false, so a later call can still initialize.
        m_IsInited = true;
        m_BindActivity = activity;

        IronSource.init(activity, appKey,new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "init finish");
                }
                // The impression listener is registered only after mediation init completes, and
                // before the caller is notified.
                setImpressionDataListener();
                listener.onInitialized();

                //设置网络连接干扰检测
                IronSource.shouldTrackNetworkState(m_BindActivity, true);
            }
        });

        //initIronSource广告质量监测sdk
        ISAdQualityConfig adQualityConfig = new ISAdQualityConfig.Builder()
                .setAdQualityInitListener(new ISAdQualityInitListener() {
                    @Override
                    public void adQualitySdkInitSuccess() {
                        Log.d("AdQualityInitListener","adQualitySdkInitSuccess");
                    }

                    @Override
                    public void adQualitySdkInitFailed(ISAdQualityInitError error,String message) {
                        Log.d("AdQualityInitListener","adQualitySdkInitFailed " + error + " message: " + message);
                    }

                }).build();
        // Ad-quality init uses the same activity and app key and starts right away, without
        // waiting for mediation init to complete; its result is only logged.
        IronSourceAdQuality.getInstance().initialize(m_BindActivity,appKey,adQualityConfig);
    }

    private void setImpressionDataListener(){
        IronSource.addImpressionDataListener(new ImpressionDataListener() {

            @Override
            public void onImpressionSuccess(ImpressionData impressionData) {
                if (impressionData != null) {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "impressionData->：" + impressionData.toString());
                    }

                    // A missing revenue becomes 0.0 and a missing network name becomes an empty
                    // string, so the receivers always get a number and a non-null provider. The
                    // country is passed on as received.
                    Double revenue = impressionData.getRevenue();
                    if(null == revenue){
                        revenue = 0.0;
                    }
                    //国家字符串(ISO 3166-1 alpha-2)
                    String country = impressionData.getCountry();
                    //获取广告投放商名称
                    String ad_provider = impressionData.getAdNetwork();
                    if(null == ad_provider){
                        ad_provider = "";
                    }

                    String adUnit = impressionData.getAdUnit();//rewarded_video/interstitial/banner

                    // Only "rewarded_video" and "interstitial" are routed; a banner or any other
                    // unit is logged and dropped. Each target's onAdRevenuePaid does nothing until
                    // that wrapper's getInstance has created its singleton.
                    if(adUnit.equals("rewarded_video")){
                        WarriorTPRewardedAd.onAdRevenuePaid(revenue, country, ad_provider);
                    } else if(adUnit.equals("interstitial")){
                        WarriorTPInterstitialAd.onAdRevenuePaid(revenue, country, ad_provider);
                    } else {
                        Log.e(TAG, "未定义的广告格式，不上传广告价值");
                    }
                }
            }
        });
    }

    /**
     * Runs the IronSource integration validation against the bound activity; before a successful
     * initSDK it only logs.
     */
    public void showDebugger() {
        if(m_BindActivity == null){
            Log.e(TAG, "want to show debugger but not init");
            return;
        }

        IntegrationHelper.validateIntegration(m_BindActivity);
    }

    public interface InitializaitonListener {

        void onInitialized();
    }

    /**
     * These lifecycle hooks forward to IronSource only after initSDK has bound an activity, and do
     * nothing before that.
     */
    public void onResume() {
        if (m_BindActivity == null) {
            return;
        }

        IronSource.onResume(m_BindActivity);
    }

    public void onPause() {
        if (m_BindActivity == null) {
            return;
        }

        IronSource.onPause(m_BindActivity);
    }
}
