/*
 * Drives the Vungle video and native adapters under Robolectric, with virtual main-looper time
 * standing in for waiting. Both core listeners record every callback into one list, and each test
 * asserts the exact sequence. The video path needs VungleManager initialised for the keys' app id
 * first, while a native request initialises it itself. Bad keys are refused synchronously, and a
 * late load after a timeout is dropped.
 */
package com.jh.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.formats.MediaView;
import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUNativeConfig;
import com.jh.config.DAUVideoConfig;
import com.jh.listenser.DAUNativeCoreListener;
import com.jh.listenser.DAUVideoCoreListener;
import com.vungle.warren.Vungle;
import com.weltaria.ad.FeedAdsType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VungleAdaptersTest {

    /**
     * Callbacks from both listeners land here in arrival order. nativeAds keeps whatever ads a
     * successful native load hands over, so later steps can work on their views.
     */
    private final List<String> heard = new ArrayList<String>();
    private final List<DAUNativeAdsInfo> nativeAds = new ArrayList<DAUNativeAdsInfo>();
    private Activity activity;

    private final DAUVideoCoreListener videoCore = new DAUVideoCoreListener() {
        public void onVideoAdLoaded(DAUVideoAdapter adapter) { heard.add("loaded"); }
        public void onVideoAdFailedToLoad(DAUVideoAdapter adapter, String error) { heard.add("failed:" + error); }
        public void onVideoStarted(DAUVideoAdapter adapter) { heard.add("started"); }
        public void onVideoCompleted(DAUVideoAdapter adapter) { heard.add("completed"); }
        public void onVideoRewarded(DAUVideoAdapter adapter, String reward) { heard.add("rewarded"); }
        public void onVideoAdClosed(DAUVideoAdapter adapter) { heard.add("closed"); }
    };

    private final DAUNativeCoreListener nativeCore = new DAUNativeCoreListener() {
        public void onReceiveNativeAdSuccess(DAUNativeAdapter adapter, List<DAUNativeAdsInfo> ads) {
            heard.add("received");
            nativeAds.addAll(ads);
        }
        public void onReceiveNativeAdFailed(DAUNativeAdapter adapter, String error) { heard.add("failed:" + error); }
        public void onShowNativeAd(DAUNativeAdapter adapter) { heard.add("shown"); }
        public void onClickNativeAd(DAUNativeAdapter adapter) { heard.add("clicked"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static DAUAdPlatDistribConfig keys(String adIdVals) {
        DAUAdPlatDistribConfig config = new DAUAdPlatDistribConfig();
        // Both adapters get the video adapter's ADPLAT_ID. adIdVals is the comma-joined
        // "app,placement" pair the adapters check, as the bad-key cases below show.
        config.platId = VungleVideoAdapter.ADPLAT_ID;
        config.adIdVals = adIdVals;
        return config;
    }

    private static void idle(long millis) {
        // Runs main-looper tasks that fall due within the given virtual time, so delayed adapter
        // or SDK work fires without real waiting. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private VungleVideoAdapter video(String adIdVals) {
        return new VungleVideoAdapter(activity, new DAUVideoConfig(), keys(adIdVals), videoCore);
    }

    private VungleNativeAdapter nativeAdapter(String adIdVals) {
        return new VungleNativeAdapter(activity, new DAUNativeConfig(), keys(adIdVals), nativeCore);
    }

    @Test
    public void videoLoadsAndPlaysOnceTheSdkIsInitialised() {
        // The SDK is initialised for the same app id the adapter's keys name, and the idle lets
        // that finish before the request.
        VungleManager.getInstance("video-app").init(activity);
        idle(0);
        VungleVideoAdapter adapter = video("video-app,video-placement");

        assertTrue(adapter.startRequestAd());
        // 1000 ms of virtual time lets the load complete, and isLoaded must be true before
        // showing.
        idle(1000);
        assertTrue(adapter.isLoaded());
        adapter.startShowAd();
        idle(0);

        // A full watch gives loaded, started, completed, rewarded and closed in that order, and
        // the shown ad no longer counts as loaded.
        assertEquals(List.of("loaded", "started", "completed", "rewarded", "closed"), heard);
        assertFalse(adapter.isLoaded());

        heard.clear();
        // Vungle.viewerWatchesToEnd is a static flag: false makes the next play report completed
        // without rewarded. It is reset before the assert so that a failing assert cannot leave it
        // false for later tests.
        Vungle.viewerWatchesToEnd = false;
        assertTrue(adapter.startRequestAd());
        idle(1000);
        adapter.startShowAd();
        idle(0);
        Vungle.viewerWatchesToEnd = true;
        assertEquals(List.of("loaded", "started", "completed", "closed"), heard);
    }

    @Test
    public void videoRefusesBadKeysAndReportsAnUninitialisedSdk() {
        // Keys without a placement, or with an empty app id, are refused with false and no
        // callback.
        assertFalse(video("only-app").startRequestAd());
        assertFalse(video(",placement").startRequestAd());
        // Well-formed keys for an app that was never initialised are accepted. The failure is
        // already in heard without any idle, so the adapter reports it synchronously through the
        // listener.
        assertTrue(video("never-initialised-app,placement").startRequestAd());
        assertEquals(List.of("failed:SDK 未初始化"), heard);
    }

    @Test
    public void nativeAdIsHandedOverShownClickedAndRemoved() {
        // No VungleManager.init precedes this request; the next assert shows that the native
        // request brings "native-app" to initialised on its own.
        assertTrue(nativeAdapter("native-app,native-placement").startRequestAd(0));
        idle(100);

        assertTrue(VungleManager.getInstance("native-app").isInit());
        assertEquals(List.of("received"), heard);
        // The ad info passes its views to the core through its content map under string keys.
        // parent_view and media_view are the views the show and remove calls below act on.
        Map<String, Object> content = nativeAds.get(0).getContent();
        assertEquals("Vungle", content.get("company"));
        assertEquals(FeedAdsType.DATA_VIEW_ADMOB, content.get("type"));
        View parent = (View) content.get("parent_view");
        MediaView mediaView = (MediaView) content.get("media_view");

        nativeAds.get(0).onShowNativeAd(parent);
        // Showing puts exactly one child into the media view. A click on that child reaches the
        // core as clicked, after shown.
        assertEquals(1, mediaView.getChildCount());
        mediaView.getChildAt(0).performClick();
        assertEquals(List.of("received", "shown", "clicked"), heard);

        nativeAds.get(0).onRemoveNativeAd(parent);
        // Removing takes that child back out and leaves the media view empty.
        assertEquals(0, mediaView.getChildCount());
    }

    @Test
    public void nativeLoadAfterTimeOutIsDropped() {
        VungleNativeAdapter adapter = nativeAdapter("native-app,late-placement");
        assertTrue(adapter.startRequestAd(0));
        // The timeout is called before any idle, so the load completes only afterwards. That late
        // load must add no callback, and only the timeout failure is heard.
        adapter.requestTimeOut();
        idle(100);
        assertEquals(List.of("failed:requestTimeOut"), heard);
    }
}
