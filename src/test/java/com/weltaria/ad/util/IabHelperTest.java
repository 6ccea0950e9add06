/*
 * Checks IabHelper's rule that only one async call runs at a time: while a purchase flow waits for
 * its activity result, a second call throws. handleActivityResult accepts only the flow's own
 * request code, ends the flow with one result, and frees the helper for the next call.
 */
package com.weltaria.ad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void oneAsyncCallAtATimeAndOnlyTheFlowsResultIsTaken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn(activity));
        // Setup binds Play's billing service in this process, and the listener's success check
        // runs once the looper idles.
        IabHelper helper = new IabHelper(activity, "key");
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        ShadowLooper.idleMainLooper();

        List<IabResult> purchases = new ArrayList<IabResult>();
        // The purchase flow started with request code 7 stays in progress until a matching
        // activity result arrives.
        helper.launchPurchaseFlow(activity, "com.weltaria.gems60", 7, (result, purchase) -> purchases.add(result), "order");
        try {
            helper.queryInventoryAsync(null);
            fail("a second async call while the purchase flow runs");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A different request code is not taken and leaves the flow pending. The matching code
        // ends it with exactly one failure result for the cancel. The final queryInventoryAsync
        // shows the helper is free again.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(1, purchases.size());
        assertTrue(purchases.get(0).isFailure());
        helper.queryInventoryAsync(null);
    }
}
