/*
 * A single shared manager routes Vungle SDK events to the native adapters. Adapters register a
 * VungleListener under a key, mark what they wait for, and then call init, loadNativeAd or
 * getNativeAd. Each SDK callback goes only to listeners whose flags match: the init flag for init
 * results, and the callback's placement id for load and play events. Listeners waiting for other
 * placements never hear them. The last native ad fetched is kept, so destoryNativeAd can end its
 * display.
 */
package com.jh.adapters;

import android.content.Context;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The one manager the native adapters share. Each adapter adds its VungleListener under its own
 * key; SDK callbacks reach the listeners waiting for init or for the callback's placement.
 */
public class VungleNativeManager {

    public static int sCounter = 0;
    private static VungleNativeManager sInstance;

    private final String mAppId;
    /**
     * Keyed by the adapter's chosen key; adding again under the same key replaces the earlier
     * listener.
     */
    private final HashMap<String, VungleListener> mListeners = new HashMap<String, VungleListener>();
    /**
     * Holds only the most recent ad returned by getNativeAd; destoryNativeAd acts on this one.
     */
    private VungleNativeAd mNativeAd;

    private VungleNativeManager(String appId) {
        mAppId = appId;
    }

    // placements are loaded one at a time by loadNativeAd, so only the app id is kept
    public static synchronized VungleNativeManager getInstance(String appId, String[] placements) {
        if (sInstance == null) {
            sInstance = new VungleNativeManager(appId);
        }
        return sInstance;
    }

    /**
     * A listener is not told anything unless it has also called waitForAd or setWaitingInit(true).
     */
    public void addListener(String key, VungleListener listener) {
        mListeners.put(key, listener);
    }

    public void removeListener(String key) {
        mListeners.remove(key);
    }

    /**
     * Reads the flag of the shared VungleManager for the same app id, so this is also true after
     * an init started elsewhere, such as by the core.
     */
    public boolean isInitialized() {
        return VungleManager.getInstance(mAppId).isInit();
    }

    /**
     * The outcome reaches only listeners flagged as waiting for init when the SDK answers; the
     * rest are skipped.
     */
    public void init(Context context) {
        VungleManager.getInstance(mAppId).init(context, new InitCallback() {
            @Override
            public void onSuccess() {
                notifyInitialized(true);
            }

            @Override
            public void onError(Throwable throwable) {
                notifyInitialized(false);
            }
        });
    }

    /**
     * Each waiting listener has its flag cleared before it is called, so it hears each init result
     * once; a listener can set the flag again inside the callback to wait for a later init.
     */
    private void notifyInitialized(boolean isSuccess) {
        for (VungleListener listener : listeners()) {
            if (listener.isWaitingInit()) {
                listener.setWaitingInit(false);
                listener.onInitialized(isSuccess);
            }
        }
    }

    public boolean isAdPlayable(String placementId) {
        return Vungle.canPlayAd(placementId);
    }

    /**
     * Callbacks are matched by the id the SDK reports. A listener must have called waitForAd with
     * this placement before the SDK answers, or it misses the result.
     */
    public void loadNativeAd(String placementId) {
        Vungle.loadAd(placementId, new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                for (VungleListener listener : waitingFor(id)) {
                    listener.onAdAvailable();
                }
            }

            @Override
            public void onError(String id, Throwable throwable) {
                for (VungleListener listener : waitingFor(id)) {
                    listener.onAdFailedToLoad();
                }
            }
        });
    }

    /**
     * The PlayAdCallback routes start, end and error by placement id, just as loading does. The
     * returned ad replaces the one held in mNativeAd.
     */
    public VungleNativeAd getNativeAd(String placementId) {
        mNativeAd = Vungle.getNativeAd(placementId, new AdConfig(), new PlayAdCallback() {
            @Override
            public void onAdStart(String id) {
                for (VungleListener listener : waitingFor(id)) {
                    listener.onAdStart(id);
                }
            }

            @Override
            public void onAdEnd(String id, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                for (VungleListener listener : waitingFor(id)) {
                    listener.onAdEnd(id, wasSuccessfulView, wasCallToActionClicked);
                }
            }

            @Override
            public void onError(String id, Throwable throwable) {
                for (VungleListener listener : waitingFor(id)) {
                    listener.onAdFail(id);
                }
            }
        });
        return mNativeAd;
    }

    /**
     * Clearing the field after finishing makes a second call a no-op until getNativeAd stores a
     * new ad.
     */
    public void destoryNativeAd() {
        if (mNativeAd != null) {
            mNativeAd.finishDisplayingAd();
            mNativeAd = null;
        }
    }

    // a copy, as a listener may remove itself while it is called
    private List<VungleListener> listeners() {
        return new ArrayList<VungleListener>(mListeners.values());
    }

    /**
     * Builds the full list before any callback runs. If a listener changes its placement during
     * the loop, that does not change who is told this time. A null id yields an empty list.
     */
    private List<VungleListener> waitingFor(String placementId) {
        List<VungleListener> waiting = new ArrayList<VungleListener>();
        for (VungleListener listener : listeners()) {
            if (listener.isWaitingForAd(placementId)) {
                waiting.add(listener);
            }
        }
        return waiting;
    }
}
