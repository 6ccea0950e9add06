/*
 * Native adapters extend the common base. Each one starts a request with startRequestAd, then
 * reports through the notify methods. Every report passes the adapter itself, so one core listener
 * can tell which adapter answered.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUNativeConfig;
import com.jh.listenser.DAUNativeCoreListener;

import java.util.List;

/**
 * Base of the native adapters: each notify call reaches the mediation core's listener.
 */
public abstract class DAUNativeAdapter extends DAUAdsAdapter {

    protected DAUNativeConfig adzConfig;
    /**
     * Must not be null: every notify method calls it with no check.
     */
    protected DAUNativeCoreListener coreListener;
    protected boolean isTimeOut = false;

    public DAUNativeAdapter(Context context, DAUNativeConfig config, DAUAdPlatDistribConfig adPlatConfig, DAUNativeCoreListener listener) {
        super(context, adPlatConfig);
        this.adzConfig = config;
        this.coreListener = listener;
    }

    public abstract boolean startRequestAd(int waitToLoadIndex);

    /**
     * Passes the list on exactly as the subclass built it, including an empty list.
     */
    public void notifyRequestAdSuccess(List<DAUNativeAdsInfo> ads) {
        coreListener.onReceiveNativeAdSuccess(this, ads);
    }

    public void notifyRequestAdFail(String error) {
        coreListener.onReceiveNativeAdFailed(this, error);
    }

    public void notifyShowAd() {
        coreListener.onShowNativeAd(this);
    }

    public void notifyClickAd() {
        coreListener.onClickNativeAd(this);
    }
}
