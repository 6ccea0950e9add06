package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle ad SDK and its ad server, which no registry here serves. It keeps real
 * state: init only with an app id, load only after init, play or get only a loaded placement (which
 * uses it up). Every callback comes on the main looper.
 */
public final class Vungle {

    private static String sAppId;
    private static Context sContext;
    private static final Set<String> sLoaded = new HashSet<String>();
    /** Whether the viewer watches a played ad to its end; only a test sets it. */
    public static boolean viewerWatchesToEnd = true;

    private Vungle() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Succeeds for any non-empty app id without contacting a server, unlike the SDK, which fetches
     * its configuration from Vungle's servers.
     */
    public static void init(final String appId, final Context context, final InitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.onError(new IllegalArgumentException("app id is empty"));
                    return;
                }
                sAppId = appId;
                sContext = context;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return sAppId != null;
    }

    /**
     * Marks the placement loaded without downloading any ad, unlike the SDK.
     */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    callback.onError(placementId, new IllegalStateException("Vungle is not initialized"));
                    return;
                }
                sLoaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return sLoaded.contains(placementId);
    }

    /**
     * Ignores config and shows nothing; it reports start and then end at once, unlike the SDK,
     * which plays a full-screen ad using config's options.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean loaded = sLoaded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    callback.onError(placementId, new IllegalStateException("no ad loaded for " + placementId));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, viewerWatchesToEnd, false);
            }
        });
    }

    public static VungleNativeAd getNativeAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!sLoaded.remove(placementId)) {
            return null;
        }
        return new VungleNativeAd(sContext, placementId, callback);
    }
}
