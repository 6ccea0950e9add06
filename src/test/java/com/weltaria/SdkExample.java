/*
 * Runs the whole SDK under Robolectric as a game would: it sets up Play billing in this process,
 * buys, restores, queries subscription status, and then loads and shows a Vungle video and native
 * ad. Every result is printed instead of asserted. Inputs come from system properties with
 * defaults. The order of steps matters: Play must be installed and its service registered before
 * PayManager.init, and Vungle must be initialised before the video request.
 */
package com.weltaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingStandIn;
import com.jh.adapters.DAUNativeAdapter;
import com.jh.adapters.DAUNativeAdsInfo;
import com.jh.adapters.DAUVideoAdapter;
import com.jh.adapters.VungleManager;
import com.jh.adapters.VungleNativeAdapter;
import com.jh.adapters.VungleVideoAdapter;
import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUNativeConfig;
import com.jh.config.DAUVideoConfig;
import com.jh.listenser.DAUNativeCoreListener;
import com.jh.listenser.DAUVideoCoreListener;
import com.weltaria.ad.PayConstant.PayItem;
import com.weltaria.ad.PayManager;
import com.weltaria.game.UserGameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The example: plays the game and the mediation core around the SDK and prints what it hears.
 * mvn -q test -Dtest=SdkExample -Dproduct=com.weltaria.gems60 -Dorder=order-1001 -DadKeys=example-app,example-placement
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Advances the main looper's virtual clock, so posted and delayed work runs without real
     * waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds adapter keys from the comma-joined app and placement string, under the video
     * adapter's platform id.
     */
    private static DAUAdPlatDistribConfig keys(String adIdVals) {
        DAUAdPlatDistribConfig config = new DAUAdPlatDistribConfig();
        config.platId = VungleVideoAdapter.ADPLAT_ID;
        config.adIdVals = adIdVals;
        return config;
    }

    @Test
    public void run() {
        // Each input falls back to a default when its property is absent. adKeys is split on its
        // first comma below, so it must read "app,placement".
        String product = System.getProperty("product", PayItem.GEMS_60.payId);
        String order = System.getProperty("order", "order-1001");
        String adKeys = System.getProperty("adKeys", "example-app,example-placement");

        // the host: an Activity, Google Play installed, its billing service (unpaid) bound
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Play counts as installed only once a package named com.android.vending exists. Without
        // it, init toasts and opens the market instead of binding billing, as PayManagerTest
        // checks.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(vending);
        // Binding to Play's InAppBillingService component now connects to play in this process.
        // setPaid is never called, so the purchase below is answered as a cancel and the game
        // hears a failure.
        PlayBillingStandIn play = new PlayBillingStandIn(activity);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        UserGameHelper.setGameListener(new UserGameHelper.GameListener() {
            public void onPaySucceed(String orderID, String pltOrderNum) { System.out.println("game: pay succeeded " + orderID + " / " + pltOrderNum); }
            public void onPayFailed(String orderID, String msg) { System.out.println("game: pay failed " + orderID + ": " + msg); }
            public void onSubscriptionResult(String productID, int status) { System.out.println("game: subscription " + productID + " = " + status); }
        });

        PayManager pay = PayManager.getInstance();
        pay.init(activity);
        // Lets the work init queues on the main looper run, such as the service connection and
        // inventory query, before isNeedResotre is read.
        idle(0);
        System.out.println("pay: inventory queried = " + pay.isNeedResotre());
        // buyProduct asks Play for a buy intent. The purchase screen's answer is then taken from
        // play and fed to onActivityResult with PayManager's REQUST_CODE, the way the game's
        // Activity forwards it.
        pay.buyProduct(product, order);
        ActivityResult answer = play.answerPurchaseScreen();
        System.out.println("play: purchase screen answered " + answer.getResultCode());
        pay.onActivityResult(pay.REQUST_CODE, answer.getResultCode(), answer.getResultData());
        idle(0);
        // A product id outside PayConstant's items fails at once through onPayFailed.
        pay.buyProduct("com.weltaria.unknown", order + "-unknown");
        // Nothing was bought, so after the idle the game hears status 0 for the monthly
        // subscription.
        pay.getSubscriptionResult(PayItem.VIP_MONTHLY.payId, "");
        idle(0);
        // restoreProduct gives an order id only for an item the inventory query found owned.
        // Nothing was paid here, so it prints ''.
        pay.startRestore();
        System.out.println("pay: isNeedResotre = " + pay.isNeedResotre() + ", restoreProduct = '" + pay.restoreProduct(product) + "'");
        System.out.println("pay: currency = " + pay.getCurrency());
        pay.mainToast("thanks for playing");
        idle(0);
        System.out.println("pay: toast = " + ShadowToast.getTextOfLatestToast());

        // the mediation core: Vungle started, then a video and a native ad
        VungleManager.getInstance(adKeys.split(",")[0]).init(activity);
        idle(0);
        VungleVideoAdapter video = new VungleVideoAdapter(activity, new DAUVideoConfig(), keys(adKeys), new DAUVideoCoreListener() {
            public void onVideoAdLoaded(DAUVideoAdapter adapter) { System.out.println("core: video loaded"); }
            public void onVideoAdFailedToLoad(DAUVideoAdapter adapter, String error) { System.out.println("core: video failed: " + error); }
            public void onVideoStarted(DAUVideoAdapter adapter) { System.out.println("core: video started"); }
            public void onVideoCompleted(DAUVideoAdapter adapter) { System.out.println("core: video completed"); }
            public void onVideoRewarded(DAUVideoAdapter adapter, String reward) { System.out.println("core: video rewarded"); }
            public void onVideoAdClosed(DAUVideoAdapter adapter) { System.out.println("core: video closed"); }
        });
        System.out.println("video: requested = " + video.startRequestAd());
        // 1000 ms of virtual time lets the video load finish before isLoaded is read and the ad is
        // shown.
        idle(1000);
        System.out.println("video: loaded = " + video.isLoaded());
        video.startShowAd();
        idle(0);

        // A one-element array lets the anonymous listener hand the ad out, because a captured
        // local must be effectively final.
        final DAUNativeAdsInfo[] received = new DAUNativeAdsInfo[1];
        DAUNativeCoreListener nativeCore = new DAUNativeCoreListener() {
            public void onReceiveNativeAdSuccess(DAUNativeAdapter adapter, List<DAUNativeAdsInfo> ads) {
                System.out.println("core: native received " + ads.get(0).getContent().keySet());
                received[0] = ads.get(0);
            }
            public void onReceiveNativeAdFailed(DAUNativeAdapter adapter, String error) { System.out.println("core: native failed: " + error); }
            public void onShowNativeAd(DAUNativeAdapter adapter) { System.out.println("core: native shown"); }
            public void onClickNativeAd(DAUNativeAdapter adapter) { System.out.println("core: native clicked"); }
        };
        System.out.println("native: requested = "
                + new VungleNativeAdapter(activity, new DAUNativeConfig(), keys(adKeys), nativeCore).startRequestAd(0));
        idle(100);
        // received[0] is set only on a successful native load. On failure the listener prints the
        // error and the view steps are skipped.
        if (received[0] != null) {
            View parent = (View) received[0].getContent().get("parent_view");
            ViewGroup mediaView = (ViewGroup) received[0].getContent().get("media_view");
            received[0].onShowNativeAd(parent);
            // The click reaches the core as native clicked. The removal then empties the media
            // view, so 0 is printed.
            mediaView.getChildAt(0).performClick();
            received[0].onRemoveNativeAd(parent);
            System.out.println("native: views in media view after removal = " + mediaView.getChildCount());
        }
        // Keys with no comma are refused before any callback, so the null listener is never called
        // and false is printed.
        System.out.println("video with keys 'bad-keys': requested = "
                + new VungleVideoAdapter(activity, new DAUVideoConfig(), keys("bad-keys"), null).startRequestAd());
    }
}
