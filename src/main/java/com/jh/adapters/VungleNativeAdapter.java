/*
 * Adapts a Vungle native ad placement to the DAU native ad framework. startRequestAd reads the app
 * id and placement id, then, on the main looper, registers mVungleListener with the shared
 * VungleNativeManager and either loads at once or waits for SDK init. Listener callbacks drive
 * loadNativeAd and then playNativeAd, which hands the framework a view container; the Vungle view
 * is rendered into it only when the host calls onShowNativeAd. The flags isLoadAd, isTimeOut,
 * isPlayed and mFinish are shared between the request, the timeout and the callbacks. Once mFinish
 * is set, every listener callback and load or play step returns early.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUNativeConfig;
import com.jh.listenser.DAUNativeCoreListener;
import com.jh.utils.DAULogger;
import com.weltaria.ad.FeedAdsType;
import com.vungle.warren.VungleNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VungleNativeAdapter extends DAUNativeAdapter {

    private static final String TAG = "VungleNativeAdapter";
    public static final int ADPLAT_ID = 111;// 广告平台id
    /**
     * Prefix for mAdapterId; with the static counter it yields ids such as "native0", then
     * "native1".
     */
    private static final String mId = "native";

    private VungleNativeManager mVungleNativeManager;
    /**
     * Assigned only at show time, from the manager's ad for mPlacementForPlay.
     */
    private VungleNativeAd nativeAd;
    private String mPlacementForPlay;

    private String mAdapterId;
    /**
     * Set after a successful delivery, so a later onAdAvailable ends the adapter instead of
     * reporting failure.
     */
    private boolean isPlayed = false;
    /**
     * True from startRequestAd until success, timeout or clear-cache; playNativeAd and the failure
     * callbacks act only while it is true.
     */
    private boolean isLoadAd = false;
    /**
     * Terminal flag set by onFinishClearCache or an auto-finish; startRequestAd does not clear it.
     */
    private boolean mFinish = false;

    public VungleNativeAdapter(Context context, DAUNativeConfig config, DAUAdPlatDistribConfig adPlatConfig,
                               DAUNativeCoreListener listener) {
        super(context, config, adPlatConfig, listener);
    }

    @Override
    public boolean startRequestAd(int waitToLoadIndex) {
        isLoadAd = true;
        // isTimeOut is inherited; cleared so onAdAvailable treats this request as live until
        // requestTimeOut sets it.
        isTimeOut = false;
        log(mAdapterId + "广告开始");
        String adKeys = adPlatConfig.adIdVals;
        // Expects "appid,placementId": "abc,xyz" gives appid "abc" and placementId "xyz", extra
        // entries are ignored, and "abc," splits to one element, so the method returns false.
        String[] keyArray = adKeys.split(",");
        if (keyArray != null && keyArray.length >= 2) {
            final String appid = keyArray[0];
            final String placementId = keyArray[1];
            log(mAdapterId + " appid : " + appid);
            log(mAdapterId + " placementId : " + placementId);

            if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(placementId)) {
                return false;
            }

            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return false;
            }

            // The setup is posted to ctx's main looper after 100 ms; returning true only means the
            // request started, and the result arrives later through the notify calls.
            Handler mHandler = new Handler(ctx.getMainLooper());
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {

                        mVungleNativeManager = VungleNativeManager.getInstance(appid, new String[]{placementId});
                        mPlacementForPlay = placementId;
                        // Each adapter gets a unique listener key from the static counter;
                        // removeListener must use the same key.
                        mAdapterId = mId + VungleNativeManager.sCounter;
                        VungleNativeManager.sCounter++;
                        mVungleNativeManager.addListener(mAdapterId, mVungleListener);
                        mVungleListener.waitForAd(mPlacementForPlay);
                        //the second init should checkInited,don't do init
                        if (mVungleNativeManager.isInitialized()) {
                            log(mAdapterId + " onInitializationSucceeded");
                            loadNativeAd();
                        } else {
                            log(mAdapterId + " setWaitingInit:" + placementId);
                            mVungleListener.setWaitingInit(true);
                            mVungleNativeManager.init(ctx);
                        }

                    } catch (Exception e) {
                        notifyAdFailed("onInitializationFailed");
                        log(mAdapterId + " onInitializationFailed error:" + e.getMessage());
                    }

                }

            }, 100);

            return true;
        }

        return false;
    }

    @Override
    public void onFinishClearCache() {
        log(mAdapterId + " onFinishClearCache:");

        isLoadAd = false;
        mFinish = true;
        if (mVungleNativeManager != null) {
            mVungleNativeManager.removeListener(mAdapterId);
            mVungleNativeManager.destoryNativeAd();
        }

    }

    @Override
    public void requestTimeOut() {
        log(mAdapterId + " requestTimeOut:");
        // Only isLoadAd and isTimeOut change here; notifyAdFailed then reports the timeout and
        // runs onFinishClearCache.
        isTimeOut = true;
        isLoadAd = false;
        notifyAdFailed("requestTimeOut");
    }

    private void loadNativeAd() {
        if (mFinish) {
            log(mAdapterId + "mFinish is true");
            return;
        }
        // An already playable placement is delivered directly; otherwise the manager loads it and
        // onAdAvailable calls playNativeAd later.
        if (!mVungleNativeManager.isAdPlayable(mPlacementForPlay)) {
            log(mAdapterId + " loadNativeAd1:");
            mVungleNativeManager.loadNativeAd(mPlacementForPlay);
        } else {
            log(mAdapterId + " loadNativeAd2:");
            playNativeAd();
        }

    }

    private void playNativeAd() {
        if (mFinish) {
            log(mAdapterId + "mFinish is true");
            return;
        }

        // isLoadAd is false once a result was delivered or the request ended, so a second play
        // attempt reports failure instead.
        if (isLoadAd) {
            log(mAdapterId + " playNativeAd:");

            // Views are built and success reported on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // If the activity is finishing, nothing is reported and the flags stay
                    // unchanged.
                    if (!((Activity) ctx).isFinishing()) {
                        DAUNativeAdsInfo nativeInstallAdInfo = setNativeInstallAdInfo(ctx);
                        if (nativeInstallAdInfo == null) {
                            notifyAdFailed("无填充");
                        } else {
                            List<DAUNativeAdsInfo> mData = new ArrayList<DAUNativeAdsInfo>();
                            mData.add(nativeInstallAdInfo);
                            notifyRequestAdSuccess(mData);
                            // From here, onAdAvailable sees isLoadAd false and isPlayed true, and
                            // auto-finishes instead of failing.
                            isPlayed = true;
                            isLoadAd = false;
                        }
                    }
                }
            });

        } else {
            notifyAdFailed("已展示过");
        }

    }

    /**
     * Builds a black FrameLayout holding a full-size centered MediaView and a small "Ad" label at
     * the top right. The framework gets it through the content keys parent_view and media_view.
     */
    private DAUNativeAdsInfo setNativeInstallAdInfo(final Context context) {
        log(mAdapterId + " setNativeInstallAdInfo:");

        ViewGroup parentView = new FrameLayout(context);
        final LayoutParams mediaLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        HashMap<String, Object> adContent = new HashMap<String, Object>();
        final MediaView mediaView = new MediaView(context);

        parentView.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        mediaView.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        mediaLayoutParams.gravity = Gravity.CENTER;
        parentView.addView(mediaView, mediaLayoutParams);

        TextView adChoices = new TextView(context);
        adChoices.setText("Ad");
        adChoices.setBackgroundColor(Color.argb(180, 30, 30, 30));
        adChoices.setTextColor(Color.rgb(180, 180, 180));
        adChoices.setTextSize(9f);
        LayoutParams adChoicesLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // setMargins takes left, top, right, bottom, so the label sits 2 px from the top and right
        // edges.
        adChoicesLayoutParams.setMargins(0, 2, 2, 0);
        adChoicesLayoutParams.gravity = Gravity.RIGHT;
        parentView.addView(adChoices, adChoicesLayoutParams);

        adContent.put("parent_view", parentView);
        adContent.put("media_view", mediaView);
        adContent.put("company", "Vungle");
        adContent.put("type", FeedAdsType.DATA_VIEW_ADMOB);

        DAUNativeAdsInfo naInstall = new DAUNativeAdsInfo(new DAUNativeAdsInfo.DAUNativeAdsInfoListener() {

            @Override
            public void onShowNativeAd(View nativeView) {

                // The Vungle view is rendered only when the host shows the ad. It is added to
                // mediaView with the same match-parent, centered params, after notifyShowAd.
                nativeAd = mVungleNativeManager.getNativeAd(mPlacementForPlay);
                View nativeAdView = nativeAd.renderNativeView();
                notifyShowAd();
                mediaView.addView(nativeAdView, mediaLayoutParams);
                log(mAdapterId + " onShowNativeAd:");
            }

            @Override
            public void onClickNativeAd(View nativeView) {
                log(mAdapterId + " onClickNativeAd:");
            }

            @Override
            public void onRemoveNativeAd(View nativeView) {
                log(mAdapterId + " onRemoveNativeAd:");
                // Removing the ad view ends the adapter, which detaches the listener and destroys
                // the native ad.
                onFinishClearCache();
            }
        });

        naInstall.setContent(adContent);

        return naInstall;
    }

    /**
     * Registered with the manager under mAdapterId; every callback first checks mFinish.
     */
    private VungleListener mVungleListener = new VungleListener() {

        @Override
        public void onAdEnd(String id, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            // Clicks are reported only from this end-of-ad flag; onClickNativeAd only logs.
            if (wasCallToActionClicked) {
                log(mAdapterId + "onAdClicked");
                notifyClickAd();
            }
            log(mAdapterId + "onAdClosed");
        }

        @Override
        public void onAdStart(String id) {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            log(mAdapterId + " onAdStart");

        }

        // 广告加载完成回调
        @Override
        public void onAdAvailable() {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            if (isTimeOut) {
                log(mAdapterId + " onAdLoadedButTimeOut");
                notifyAdFailed("onAdLoadedButTimeOut");
                return;
            }

            // With no pending request: after a delivered ad, the adapter finishes quietly by
            // setting mFinish and detaching, without destroying the ad. Otherwise the late load is
            // reported as a failure.
            if (!isLoadAd) {
                if (isPlayed) {
                    log(mAdapterId + " isPlayed,auto finish");
                    mFinish = true;
                    if (mVungleNativeManager != null) {
                        mVungleNativeManager.removeListener(mAdapterId);
                    }
                    return;
                }
                log(mAdapterId + " onAdLoadedButFailed");
                notifyAdFailed("onAdLoadedButFailed");
                return;
            }

            log(mAdapterId + " onAdLoaded");
            playNativeAd();

        }

        // 广告加载失败回调
        @Override
        public void onAdFailedToLoad() {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            // Load failures are reported only while a request is pending.
            if (isLoadAd) {
                log(mAdapterId + " onAdFailedToLoad");
                notifyAdFailed("onAdFailedToLoad");
            }

        }

        // 广告开始播放失败回调
        @Override
        public void onAdFail(String id) {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            if (isLoadAd) {
                log(mAdapterId + " onAdFail");
                notifyAdFailed("onAdFail");
            }
        }

        // vunglesdk 初始化完成要调用的，广告才能加载
        @Override
        public void onInitialized(boolean isSuccess) {
            if (mFinish) {
                log(mAdapterId + "mFinish is true");
                return;
            }
            // This continues the setWaitingInit path from startRequestAd: failure is reported, and
            // success proceeds to loadNativeAd.
            if (isSuccess == false) {
                log(mAdapterId + " onInitializationFailed:success is false");
                notifyAdFailed("init fail");
            } else {
                log(mAdapterId + " onInitializationSucceeded:success is true");
                loadNativeAd();

            }
        }

    };

    // 广告失败，onFinishClearCache被调用了不再会回调其他方法。只能再调用一次startRequestAd准备下次广告了
    private void notifyAdFailed(String s) {
        // Failure is reported before clearing, because onFinishClearCache sets mFinish and
        // detaches the listener.
        notifyRequestAdFail(s);
        onFinishClearCache();
    }

    private void log(String mess) {
        // Log lines are prefixed with the platform id from the config.
        String tag = adPlatConfig.platId + "------" + "Vungle Native ";
        DAULogger.LogDByDebug(tag + mess);
    }

}
