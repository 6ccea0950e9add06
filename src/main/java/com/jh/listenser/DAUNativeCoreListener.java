/*
 * The core implements these callbacks and receives every native adapter event, each with the
 * adapter that raised it. A success also carries the list of ads the adapter built.
 */
package com.jh.listenser;

import com.jh.adapters.DAUNativeAdapter;
import com.jh.adapters.DAUNativeAdsInfo;

import java.util.List;

/**
 * Implemented by the mediation core: hears what a native adapter reports.
 */
public interface DAUNativeCoreListener {
    void onReceiveNativeAdSuccess(DAUNativeAdapter adapter, List<DAUNativeAdsInfo> ads);

    void onReceiveNativeAdFailed(DAUNativeAdapter adapter, String error);

    void onShowNativeAd(DAUNativeAdapter adapter);

    void onClickNativeAd(DAUNativeAdapter adapter);
}
