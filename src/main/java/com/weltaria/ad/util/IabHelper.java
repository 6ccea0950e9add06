/*
 * Wraps the Play billing service behind a small API. startSetup binds to the service and checks
 * billing and subscription support; until it succeeds, mService is null and the other calls cannot
 * reach the store. A purchase starts with launchPurchaseFlow and ends only when the host passes
 * the activity result to handleActivityResult. queryInventoryAsync and consumeAsync post their
 * service calls to the main looper. All three share one in-progress flag, so only one operation
 * runs at a time. disposeWhenFinished unbinds right away, or after the running operation ends.
 */
package com.weltaria.ad.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The client of Google Play's in-app billing service (API 3). Its async calls post their work to
 * the main looper, one at a time: a second call meanwhile throws IabAsyncInProgressException. The
 * public key is kept as given; purchase signatures are not checked.
 */
public class IabHelper {

    /**
     * Non-negative codes are passed through from the service as it returns them; the negative ones
     * come from this class's own checks.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * These type strings go to the service as they are and also tag each Purchase built here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * The key of the response code in the service's bundles and result intents. Every reader
     * defaults to OK when the key is absent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Set only after in-app billing support is confirmed; dispose clears it again.
     */
    public boolean mSetupDone = false;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posting to the main looper means queryInventoryAsync and consumeAsync make their service
     * calls on the main thread, after the calling method has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Null until the connection callback runs, and again after the service disconnects or dispose
     * runs.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Defaults to false, so a helper that never finished setup rejects subscription flows.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Raised by flagStartAsync and lowered by flagEndAsync. Every operation must reach
     * flagEndAsync, or later operations keep throwing.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Set by disposeWhenFinished while an operation is running; flagEndAsync then performs the
     * dispose.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Never reset once true. Connection and completion callbacks check it so they do nothing after
     * dispose.
     */
    private boolean mDisposed = false;
    /**
     * Describes the one purchase flow in progress; handleActivityResult uses these fields to match
     * and finish it.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Thrown synchronously by the start of any async operation while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is used because the service binding lives as long as the helper,
        // not as long as an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    /**
     * The listener hears exactly one result on each path: unavailable if binding fails, an error
     * code, or success. If dispose runs before the connection arrives, it hears nothing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder reference is dropped; mSetupDone stays as it was.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // The 3 is the billing API version asked about; a non-OK answer ends setup
                    // with that code.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // A failed subscription check does not fail setup; it only leaves subscription
                    // flows disabled.
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("Billing service connected, subscriptions: " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package restricts the bind to Play's own app.
        serviceIntent.setPackage("com.android.vending");
        // When binding fails the connection is cleared, so a later dispose does not try to unbind
        // something that was never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    // 有异步操作进行中时, 等它结束再解绑
    public void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Drops the pending purchase listener, so a late activity result makes handleActivityResult
     * return false.
     */
    private void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Claims the async slot first, so a second call throws before anything is sent. Every failure
     * path ends the slot before calling the listener, so the listener may start another operation.
     * On success the slot stays held until handleActivityResult.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
                            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // The subscription support check happens after the slot is claimed, so the slot is
        // released again before the listener is told.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored before the purchase screen starts, so its result can be matched by
            // request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // From here the host must forward the activity result to handleActivityResult. Until
            // then the async slot stays held and every other operation throws.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's answer to the purchase flow's listener. Returns false when no
     * flow with that request code is waiting.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or with no flow waiting, is left to the caller and
        // does not touch the async slot.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the slot released before the callback. A repeated result is
        // then ignored, and the listener can start a consume right away.
        mPurchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Both codes must be OK for a Purchase. With RESULT_OK and response 7, the listener gets
        // code 7 and no purchase. With RESULT_CANCELED, it gets -1005 whatever the response says.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = null;
            try {
                // Success codes with no purchase data leave purchase null, which is reported below
                // as a bad response.
                if (purchaseData != null) {
                    purchase = new Purchase(mPurchasingItemType, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                }
            } catch (JSONException e) {
                Log.d(mDebugTag, "Failed to parse purchase data: " + purchaseData);
            }
            listener.onIabPurchaseFinished(purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * In-app items are queried first. Subscriptions are queried only when that succeeds and
     * subscriptions are supported. The reported result is the last query's, and the inventory
     * keeps whatever was added before a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                // The slot is released before the listener runs, so the listener can call
                // consumeAsync. If a dispose was waiting, it happens here, mDisposed becomes true,
                // and the listener is skipped.
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    /**
     * Pages through owned items. Each call passes the token from the previous page, and the loop
     * stops when the service returns no token. Each purchase pairs a data entry with the signature
     * at the same index. The first error of any kind returns at once; purchases already added stay
     * in the inventory.
     */
    private IabResult queryPurchases(Inventory inventory, String itemType) {
        String continueToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
                int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Both lists are required; without them the page cannot be turned into purchases.
                if (dataList == null || signatureList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    inventory.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                }
                // TextUtils.isEmpty treats null and "" alike, so either one ends the loop.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Same pattern as queryInventoryAsync: the slot is held from this call until the posted work
     * ends, and a waiting dispose suppresses the callback.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result = consume(purchase);
                flagEndAsync();
                if (!mDisposed && listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        // A subscription is rejected with -1010 before any service call; only in-app purchases can
        // be consumed.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        try {
            int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            // A non-OK service code is passed through as the result code, with the sku added to
            // the message.
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ")
                    + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Records the operation's name so that a later rejected call can say which operation is
     * blocking it.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // Every operation end passes through here, so a dispose requested by disposeWhenFinished
        // always runs once the running operation finishes.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }
}
