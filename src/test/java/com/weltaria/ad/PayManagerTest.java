/*
 * Tests PayManager end to end against Play billing served in this process, through the game
 * listener's callbacks, the registered receiver and the bound service. setUp nulls the singletons
 * and binds a new Play service, so each test starts with nothing owned. The helpers follow the
 * order PayManager needs: init with Play installed, then buy by requesting, answering the purchase
 * screen and forwarding the result, then purchasesUpdated to trigger a requery.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.android.vending.billing.PlayBillingStandIn;
import com.weltaria.ad.PayConstant.PayItem;
import com.weltaria.game.UserGameHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    /**
     * The action PayManager's receiver listens for. purchasesUpdated sends it, and
     * receiverRegistered looks for it.
     */
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private final List<String> heard = new ArrayList<String>();
    private Activity activity;
    private ShadowApplication shadowApp;
    private PlayBillingStandIn play;
    private PayManager payManager;

    @Before
    public void setUp() throws Exception {
        // the singletons live on from one test to the next: each test starts a fresh game
        for (Class<?> singleton : new Class<?>[]{PayManager.class, PaySqliteHelper.class}) {
            // Every static field whose type is the class itself is nulled, whatever its name, so
            // the next getInstance builds a new object. Fields of any other type are kept.
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Results are recorded as paid:order:pltOrder, failed:order:msg or sub:product:status, so
        // whole sequences can be compared.
        UserGameHelper.setGameListener(new UserGameHelper.GameListener() {
            public void onPaySucceed(String orderID, String pltOrderNum) { heard.add("paid:" + orderID + ":" + pltOrderNum); }
            public void onPayFailed(String orderID, String msg) { heard.add("failed:" + orderID + ":" + msg); }
            public void onSubscriptionResult(String productID, int status) { heard.add("sub:" + productID + ":" + status); }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // A new Play service per test, bound under Play's component, so owned items never carry
        // over between tests.
        play = new PlayBillingStandIn(activity);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), play);
        payManager = PayManager.getInstance();
    }

    private void initWithPlay() {
        // Init binds billing only once com.android.vending is installed. The idle lets the
        // connection and the inventory query that init starts complete.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(vending);
        payManager.init(activity);
        ShadowLooper.idleMainLooper();
    }

    // the game buys, and the Activity hands Play's purchase screen answer on
    private void buy(PayItem item, String orderID) {
        payManager.buyProduct(item.payId, orderID);
        // This takes the answer for the buy intent PayManager just requested. Unless setPaid(true)
        // was called, the answer is a cancel.
        ActivityResult answer = play.answerPurchaseScreen();
        payManager.onActivityResult(payManager.REQUST_CODE, answer.getResultCode(), answer.getResultData());
        ShadowLooper.idleMainLooper();
    }

    private void purchasesUpdated() {
        activity.sendBroadcast(new Intent(PURCHASES_UPDATED));
        ShadowLooper.idleMainLooper();
    }

    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(PURCHASES_UPDATED)) return true;
        }
        return false;
    }

    @Test
    public void initWithoutPlayToastsAndOpensTheMarket() {
        // Play is not installed, so init toasts, opens Play's market page and binds no service.
        payManager.init(activity);
        assertEquals("please install google play", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.android.vending", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
    }

    @Test
    public void initWithPlaySetsUpBillingAndQueriesTheInventory() {
        initWithPlay();
        assertTrue(receiverRegistered());
        // The test takes isNeedResotre being true as the sign that init's inventory query has run.
        assertTrue(payManager.isNeedResotre());
    }

    @Test
    public void unknownProductFails() {
        initWithPlay();
        payManager.buyProduct("com.weltaria.unknown", "order-0");
        // The unknown id fails synchronously, with no idle, and the failure is reported under the
        // game's order id.
        assertEquals(List.of("failed:order-0:Warnings to buy goods not configured, platform group programmer to modify."), heard);
    }

    @Test
    public void paidConsumableIsConsumedRecordedAndReported() {
        initWithPlay();
        play.setPaid(true);
        buy(PayItem.GEMS_60, "order-1");

        // pltOrderNum comes back as the game's own order id. The consumable was consumed, so Play
        // lists no inapp purchase afterwards.
        assertEquals(List.of("paid:order-1:order-1"), heard);
        assertTrue(play.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // try-with-resources closes the cursor. The row keyed by the game's order id must hold the
        // bought product's id.
        try (Cursor row = PaySqliteHelper.getInstance(activity).getReadableDatabase().query(PaySqliteHelper.TABLE_PAY,
                new String[]{"product_id"}, "order_num = ?", new String[]{"order-1"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(PayItem.GEMS_60.payId, row.getString(0));
        }
    }

    @Test
    public void unpaidBuyFails() {
        initWithPlay();
        buy(PayItem.GEMS_60, "order-2");
        // A cancelled purchase screen reaches the game with this fixed message.
        assertEquals(List.of("failed:order-2:google Purchase failed"), heard);
    }

    @Test
    public void purchaseUpdateRequeriesAndAnOwnedItemIsRestored() {
        initWithPlay();
        play.setPaid(true);
        buy(PayItem.REMOVE_ADS, "order-3");
        // REMOVE_ADS is not consumed, yet restoreProduct still gives "" right after the buy. It
        // answers only from what the last inventory query found.
        assertEquals("", payManager.restoreProduct(PayItem.REMOVE_ADS.payId));

        purchasesUpdated();
        // The broadcast makes PayManager query again. The owned item now restores with the order
        // id the buy carried as developer payload, and an unowned item still gives "".
        assertEquals("order-3", payManager.restoreProduct(PayItem.REMOVE_ADS.payId));
        assertEquals("", payManager.restoreProduct(PayItem.GEMS_60.payId));
        heard.clear();
        payManager.buyProduct(PayItem.REMOVE_ADS.payId, "order-4");
        // Buying an item already owned succeeds at once, without a purchase screen or idle. The
        // new order id is reported with the earlier order-3 as pltOrderNum.
        assertEquals(List.of("paid:order-4:order-3"), heard);
    }

    @Test
    public void subscriptionStatusReachesTheGame() {
        initWithPlay();
        play.setPaid(true);
        buy(PayItem.VIP_YEARLY, "order-5");
        heard.clear();

        payManager.getSubscriptionResult(PayItem.VIP_YEARLY.payId, "");
        payManager.getSubscriptionResult(PayItem.VIP_MONTHLY.payId, "");
        ShadowLooper.idleMainLooper();
        // The two answers may arrive in either order, so they are compared as a set, and the size
        // check rules out duplicates. The owned yearly subscription gives 1, since Play marks subs
        // purchases auto-renewing, and the unowned monthly one gives 0.
        assertEquals(Set.of("sub:" + PayItem.VIP_YEARLY.payId + ":1", "sub:" + PayItem.VIP_MONTHLY.payId + ":0"),
                new HashSet<String>(heard));
        assertEquals(2, heard.size());
    }

    @Test
    public void stopUnregistersAndDisposesAndMainToastShows() {
        initWithPlay();
        payManager.mainToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // stop must unregister the PURCHASES_UPDATED receiver and unbind the billing service
        // exactly once.
        payManager.stop();
        assertFalse(receiverRegistered());
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }
}
