/*
 * Video adapters extend the common base. Beyond loading, each subclass handles pause and resume,
 * showing the ad and reporting whether it is loaded. The notify methods hand each event to the
 * core listener together with the adapter, so the core knows which platform loaded, played,
 * rewarded or closed.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUVideoConfig;
import com.jh.listenser.DAUVideoCoreListener;

/**
 * Base of the video adapters: each notify call reaches the mediation core's listener.
 */
public abstract class DAUVideoAdapter extends DAUAdsAdapter {

    protected DAUVideoConfig adzConfig;
    /**
     * Must not be null: each notify method calls it without a check.
     */
    protected DAUVideoCoreListener coreListener;

    public DAUVideoAdapter(Context context, DAUVideoConfig adsConfig, DAUAdPlatDistribConfig adPlatConfig, DAUVideoCoreListener adListener) {
        super(context, adPlatConfig);
        this.adzConfig = adsConfig;
        this.coreListener = adListener;
    }

    public abstract boolean startRequestAd();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void startShowAd();

    /**
     * Lets the core ask before calling startShowAd, instead of waiting for a load callback.
     */
    public abstract boolean isLoaded();

    public void notifyRequestAdSuccess() {
        coreListener.onVideoAdLoaded(this);
    }

    public void notifyRequestAdFail(String error) {
        coreListener.onVideoAdFailedToLoad(this, error);
    }

    public void notifyVideoStarted() {
        coreListener.onVideoStarted(this);
    }

    public void notifyVideoCompleted() {
        coreListener.onVideoCompleted(this);
    }

    /**
     * The reward text goes to the core unchanged; this class neither parses nor checks it.
     */
    public void notifyVideoRewarded(String reward) {
        coreListener.onVideoRewarded(this, reward);
    }

    public void notifyCloseVideoAd() {
        coreListener.onVideoAdClosed(this);
    }
}
