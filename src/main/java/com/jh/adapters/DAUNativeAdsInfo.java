/*
 * Native ads travel from an adapter to the host wrapped in this holder. It carries a content map
 * and a listener fixed at construction. The host reports view events through the three onXxx
 * methods, which forward them unchanged to that listener, so the adapter learns about shows,
 * clicks and removals.
 */
package com.jh.adapters;

import android.view.View;

import java.util.HashMap;

/**
 * One native ad handed to the host: its content (views and labels) and the adapter's listener,
 * which the host tells when it shows, clicks or removes the ad.
 */
public class DAUNativeAdsInfo {

    public interface DAUNativeAdsInfoListener {
        void onShowNativeAd(View nativeView);

        void onClickNativeAd(View nativeView);

        void onRemoveNativeAd(View nativeView);
    }

    /**
     * Set once and never checked for null, so every forwarding method needs a listener here.
     */
    private final DAUNativeAdsInfoListener listener;
    private HashMap<String, Object> content;

    public DAUNativeAdsInfo(DAUNativeAdsInfoListener listener) {
        this.listener = listener;
    }

    public void setContent(HashMap<String, Object> content) {
        this.content = content;
    }

    /**
     * Returns the stored map itself, not a copy, so the host and the adapter share any changes; it
     * is null until setContent is called.
     */
    public HashMap<String, Object> getContent() {
        return content;
    }

    public void onShowNativeAd(View nativeView) {
        listener.onShowNativeAd(nativeView);
    }

    public void onClickNativeAd(View nativeView) {
        listener.onClickNativeAd(nativeView);
    }

    public void onRemoveNativeAd(View nativeView) {
        listener.onRemoveNativeAd(nativeView);
    }
}
