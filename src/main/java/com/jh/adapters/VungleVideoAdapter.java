/*
 * Adapts a Vungle video placement to the DAU video framework. startRequestAd reads the app id and
 * placement id, requires the SDK to be initialized through VungleManager, and after one second
 * calls Vungle.loadAd. The placementId field it stores is then used by startShowAd and isLoaded.
 * Load and play callbacks act only when their placement id matches; playback is mapped to the
 * framework's started, completed, rewarded and closed events.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUVideoConfig;
import com.jh.listenser.DAUVideoCoreListener;
import com.jh.utils.DAULogger;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleVideoAdapter extends DAUVideoAdapter {

    // 定义一个常量ADPLAT_ID，用来区分平台商
    public static final int ADPLAT_ID = 111;
    /**
     * Null until startRequestAd parses it, so isLoaded and startShowAd depend on a prior request.
     */
    private String placementId = null;

    public VungleVideoAdapter(Context context, DAUVideoConfig adsConfig, DAUAdPlatDistribConfig adPlatConfig, DAUVideoCoreListener adListener) {
        super(context, adsConfig, adPlatConfig, adListener);
    }

    @Override
    public boolean startRequestAd() {
        String adKeys = adPlatConfig.adIdVals;
        // Same "appId,placementId" format; fewer than two entries makes the method return false.
        String[] keyArray = adKeys.split(",");
        if (keyArray != null && keyArray.length >= 2) {
            final String appId = keyArray[0];
            placementId = keyArray[1];
            log("广告开始" + " appId：" + appId + " placementId:" + placementId);

            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
                log("ID 填写异常");
                return false;
            }

            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return false;
            }

            // An uninitialized SDK is reported as a failure, yet the method returns true, so the
            // caller receives the failure through the listener rather than as a refused request.
            if (!VungleManager.getInstance(appId).isInit()) {
                notifyRequestAdFail("SDK 未初始化");
                return true;
            }

            // new Handler() binds to the calling thread's looper; the load starts 1000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Vungle.loadAd(placementId, new LoadAdCallback() {
                        @Override
                        public void onAdLoad(String placementReferenceId) {
                            // Callbacks for other placements are ignored.
                            if (placementId.equals(placementReferenceId)) {
                                log("onAdLoad");
                                notifyRequestAdSuccess();
                            }
                        }

                        @Override
                        public void onError(String placementReferenceId, Throwable throwable) {
                            if (placementId.equals(placementReferenceId)) {
                                log("onError:" + throwable.getLocalizedMessage());
                                notifyRequestAdFail(throwable.getLocalizedMessage());
                            }
                        }
                    });
                }
            }, 1000);

            return true;
        }
        return false;
    }

    @Override
    public void onFinishClearCache() {
        // Nothing is released here; it only logs.
        log("onFinishClearCache");
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        // The pending load is not cancelled, so its callbacks can still arrive after a timeout.
        log("requestTimeOut");
    }

    @Override
    public void startShowAd() {
        log( " startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        // If the placement cannot play, the method returns without any callback.
        if (Vungle.canPlayAd(placementId)) {
            // The null second argument plays with no custom ad config.
            Vungle.playAd(placementId, null, new PlayAdCallback() {
                @Override
                public void onAdStart(String placementReferenceId) {
                    if (placementId.equals(placementReferenceId)) {
                        log("onAdStart");
                        notifyVideoStarted();
                    }
                }

                @Override
                public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                    if (placementId.equals(placementReferenceId)) {
                        log("onAdEnd");
                        // Order is completed, reward, close: a view that ends early with
                        // wasSuccessfulView false still gets completed and close, but no reward.
                        notifyVideoCompleted();
                        if (wasSuccessfulView) {
                            notifyVideoRewarded("");
                        }
                        notifyCloseVideoAd();
                    }
                }

                @Override
                public void onError(String placementReferenceId, Throwable throwable) {
                    if (placementId.equals(placementReferenceId)) {
                        log("onError");
                        // A playback error only closes the ad, with no started or completed event.
                        notifyCloseVideoAd();
                    }
                }
            });
        }
    }

    @Override
    public boolean isLoaded() {
        // Checked live against the SDK for the stored placement each time.
        return Vungle.canPlayAd(placementId);
    }


    /**
     * 打印日志
     * @param msg
     */
    private void log(String msg) {

        String tag = adPlatConfig.platId + "------" + "Vungle Video ";
        DAULogger.LogDByDebug(tag + msg);
    }
}
