/*
 * Base of every ad adapter: the constructor stores the context and the platform config for
 * subclasses, and each subclass must handle a cache clear and a request timeout.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.config.DAUAdPlatDistribConfig;

/**
 * What every ad platform's adapter has: the context and its platform's config.
 */
public abstract class DAUAdsAdapter {

    protected Context ctx;
    protected DAUAdPlatDistribConfig adPlatConfig;

    public DAUAdsAdapter(Context context, DAUAdPlatDistribConfig adPlatConfig) {
        this.ctx = context;
        this.adPlatConfig = adPlatConfig;
    }

    public abstract void onFinishClearCache();

    public abstract void requestTimeOut();
}
