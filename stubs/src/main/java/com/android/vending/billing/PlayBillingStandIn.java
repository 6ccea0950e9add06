/*
 * Keeps owned purchases per type in memory and hands out buy intents. It produces a purchase only
 * when answerPurchaseScreen runs after setPaid(true); otherwise the screen's answer is a cancel.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which can't be had here: it keeps the owned purchases
 * of each type, hands out buy intents and consumes by purchase token. It answers unpaid: the
 * purchase screen's answer is a cancel unless a test's own call to setPaid(true) says otherwise.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private final Context mContext;
    private final Map<String, Map<String, String>> mOwned = new HashMap<String, Map<String, String>>();
    private final Map<String, String> mTokenToSku = new HashMap<String, String>();
    private String[] mPendingBuy;
    private boolean mPaid = false;
    private int mOrderCount = 0;

    public PlayBillingStandIn(Context context) {
        mContext = context;
    }

    /** For tests only: whether the purchase screen is paid. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    private Map<String, String> owned(String type) {
        if (!mOwned.containsKey(type)) {
            mOwned.put(type, new LinkedHashMap<String, String>());
        }
        return mOwned.get(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned(type).containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7); // item already owned
            return bundle;
        }
        mPendingBuy = new String[]{packageName, sku, type, developerPayload};
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What the purchase screen of the last buy intent answers, as the Activity gets it. */
    public Instrumentation.ActivityResult answerPurchaseScreen() {
        Intent data = new Intent();
        String[] buy = mPendingBuy;
        mPendingBuy = null;
        if (!mPaid || buy == null) {
            data.putExtra("RESPONSE_CODE", 1); // user canceled
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        mOrderCount++;
        String token = "token." + buy[1] + "." + mOrderCount;
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA.0000-" + mOrderCount).put("packageName", buy[0]).put("productId", buy[1])
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", buy[3]).put("purchaseToken", token)
                    .put("autoRenewing", "subs".equals(buy[2]));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned(buy[2]).put(buy[1], purchase.toString());
        mTokenToSku.put(token, buy[1]);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Map<String, String> owned = owned(type);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++) {
            // Every signature is an empty string here, where Play returns a signature of each
            // purchase's data. INAPP_CONTINUATION_TOKEN is never set, so all owned items come back
            // in one page.
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = mTokenToSku.remove(purchaseToken);
        if (sku == null || owned("inapp").remove(sku) == null) {
            return 8; // item not owned
        }
        return 0;
    }
}
