/*
 * The core implements these callbacks and receives each video adapter event, each with its
 * adapter. Failures carry error text, and rewards carry the reward string.
 */
package com.jh.listenser;

import com.jh.adapters.DAUVideoAdapter;

/**
 * Implemented by the mediation core: hears what a video adapter reports.
 */
public interface DAUVideoCoreListener {
    void onVideoAdLoaded(DAUVideoAdapter adapter);

    void onVideoAdFailedToLoad(DAUVideoAdapter adapter, String error);

    void onVideoStarted(DAUVideoAdapter adapter);

    void onVideoCompleted(DAUVideoAdapter adapter);

    void onVideoRewarded(DAUVideoAdapter adapter, String reward);

    void onVideoAdClosed(DAUVideoAdapter adapter);
}
