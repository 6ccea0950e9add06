/*
 * Connects the game's purchase calls to Google Play in-app billing through IabHelper. init checks
 * that the Play Store package is installed and starts helper setup. When setup succeeds, the code
 * registers for purchase-update broadcasts and runs an inventory query that consumes leftover
 * consumables, caches owned one-time items and refreshes cached subscription states. buyProduct
 * either answers from the one-time cache or launches a purchase flow, whose listener ends in
 * platSucceed or payFailed. The asynchronous listeners share the current orderID, the setup and
 * query flags and two caches, and stop releases the receiver and the helper.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.weltaria.ad.util.IabBroadcastReceiver;
import com.weltaria.ad.util.IabHelper;
import com.weltaria.ad.util.IabResult;
import com.weltaria.ad.util.Inventory;
import com.weltaria.ad.util.Purchase;
import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.game.UserGameHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PayManager extends PayManagerTemplate implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PayManager payManager;
    private IabHelper iabHelper;
    /**
     * Context from the last init call, used for toasts and receiver registration. It is cast to
     * Activity for UI-thread work and purchase flows, so it must be an Activity before buying or
     * querying subscriptions.
     */
    private Context initContext;
    private final String googlePlayPN = "com.android.vending";//google play安装包名
    /**
     * True only when the last init found the Play Store package; doPay refuses to launch a flow
     * otherwise.
     */
    private boolean isPlay = false;
    /**
     * Set once helper setup succeeds; buyProduct and getSubscriptionResult return early until
     * then.
     */
    private boolean isInitDown = false;
    private final String TAG = "googlePayManager";
    /**
     * Request code passed to every purchase flow; the flow only completes if the host forwards its
     * activity results to onActivityResult.
     */
    public final int REQUST_CODE = 1001;
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * Order id of the most recent payProduct call; all purchase listeners report with it, so a
     * result is tied to whichever order started last.
     */
    private String orderID;
    /**
     * True while a subscription inventory query is in flight, so repeated getSubscriptionResult
     * calls start no second query.
     */
    private boolean isQureying = false;
    /**
     * Set after the first full inventory pass; it gates isNeedResotre and restoreProduct.
     */
    private boolean isQueryInventoryDone = false;
    /**
     * Product id to subscription state: 0 not owned, 1 owned and auto-renewing, 2 owned but not
     * renewing, -999 waiting for a query.
     */
    private HashMap<String, Integer> subCache;
    /**
     * One-time product id to the developer payload of its owned purchase, used to answer buys and
     * restores without a new flow.
     */
    private HashMap<String, String> singleBuyCache;

    public static PayManager getInstance() {
        if (payManager == null) {
            synchronized (PayManager.class) {
                if (payManager == null) {
                    payManager = new PayManager();
                }
            }
        }
        return payManager;
    }

    @Override
    public void initInApplication(Application context) {
        super.initInApplication(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        initContext = context;
        Log.d(TAG, "payManager init....");
        initGooglePlay(context);
    }

    @Override
    public void init(Context context, boolean sceneOpen) {
        super.init(context);
        initContext = context;
        Log.d(TAG, "payManager init....");
        initGooglePlay(this.initContext);
    }

    private void initGooglePlay(Context context) {
        // initContext was just set to the same context by init, so both arguments refer to one
        // object.
        isPlay = isHaveGooglePlay(initContext, googlePlayPN);
        if (!isPlay) {
            try {
                Toast.makeText(context, "please install google play", Toast.LENGTH_SHORT).show();
                // Opens the store page of the Play package itself; FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work when the context is not an Activity.
                Uri uri = Uri.parse("market://details?id=" + googlePlayPN);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                initContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            iabHelper = new IabHelper(context, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
            iabHelper.enableDebugLogging(false, TAG);
            // Setup is asynchronous, and nothing else in billing works until
            // mSetupFinishedListener sets isInitDown.
            iabHelper.startSetup(mSetupFinishedListener);
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "接受到谷歌给的广播：0");
        try {
            if (iabHelper.mSetupDone) {
                iabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }catch (Exception e) {
            Log.d(TAG, "queryInventoryAsync失败");
        }
    }

    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "result : " + result);
            if (!result.isSuccess()) {
                Log.d(TAG, "Problem setting up in-app billing: " + result);
                Toast.makeText(initContext, "Problem ! Please check Google play", Toast.LENGTH_SHORT).show();
                return;
            }
            // stop may have cleared the helper while setup was running.
            if (iabHelper == null) {
                return;
            }
            isInitDown = true;
            // The receiver is registered only after a successful setup; stop unregisters it.
            broadcastReceiver = new IabBroadcastReceiver(PayManager.this);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            initContext.registerReceiver(broadcastReceiver, broadcastFilter);
            Log.d(TAG, "Setup successful. Querying inventory.");
            try {
                if(iabHelper.mSetupDone) {
                    iabHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }catch (Exception e) {
                Log.d(TAG, "初始化失败");
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished." + result);
            if (iabHelper == null) return;
            if (result == null) return;
            if (inventory == null) return;
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            for (PayConstant.PayItem item : PayConstant.PayItem.values()) {
                Log.d(TAG, "商品遍历：" + item.payId);
                // Type 1 items are consumables and type 2 items are one-time purchases; other
                // types are skipped here.
                if (item.type == 1) {
                    //更新需消耗的商品
                    Log.d(TAG, "商品遍历有消耗的商品：" + item.payId);
                    Purchase gasPurchase = inventory.getPurchase(item.payId);
                    // Consuming an owned consumable leads through mConsumeFinishedListener to
                    // platSucceed, so a purchase left unconsumed by an earlier session is still
                    // delivered.
                    if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        try {
                            Log.d(TAG, "通知谷歌消耗商品ID:" + item.payId);
                            iabHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.d(TAG, "消耗失败了");
                        }
                    } else {
                        Log.d(TAG, "不用消耗了");
                    }
                } else if (item.type == 2) {
                    //跟新一次性购买的商品
                    Log.d(TAG, "遍历一次性购买项的商品：" + item.payId);
                    Purchase gasPurchase = inventory.getPurchase(item.payId);
                    if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "一次性购买项的商品存在加入缓存：" + item.payId);
                        // Stores the payload so a later buyProduct or restoreProduct for this id
                        // can succeed without Google Play.
                        getSingleBuyCache().put(item.payId, gasPurchase.getDeveloperPayload());
                    } else {
                        Log.d(TAG, "一次性购买项的商品不存在：" + item.payId);
                    }
                }
            }
            // Only subscriptions the game has already asked about are refreshed, and each one gets
            // a callback with its new state.
            if (subCache != null && !subCache.isEmpty()) {
                Set<String> keySet = subCache.keySet();
                for (String productID : keySet) {
                    Purchase gasPurchase = inventory.getPurchase(productID);
                    if (gasPurchase == null || !verifyDeveloperPayload(gasPurchase)) {
                        UserGameHelper.getSubscriptionResultCallBack(productID, 0);
                        subCache.put(productID, 0);
                    } else {
                        if (gasPurchase.isAutoRenewing()) {
                            UserGameHelper.getSubscriptionResultCallBack(productID, 1);
                            subCache.put(productID, 1);
                        } else {
                            UserGameHelper.getSubscriptionResultCallBack(productID, 2);
                            subCache.put(productID, 2);
                        }
                    }
                }
            }
            Log.d(TAG, "消耗类和一次性购买项查询结束");
            // Set even though consumes started above may still be running.
            isQueryInventoryDone = true;
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            String transactionId = purchase.getDeveloperPayload();
            if (TextUtils.isEmpty(transactionId)) {
                // With an empty payload the shared orderID is used, which belongs to the latest
                // payProduct call.
                transactionId = orderID;
            }
            Log.d(TAG, "Consumption finished. getDeveloperPayload: " + transactionId);
            if (iabHelper == null) {
                payFailed(transactionId, "google  Purchase failed", false);
                return;
            }
            if (result.isSuccess()) {
                Log.d(TAG, "成功消耗商品");
                // The same id is passed as both the game order and the platform order.
                platSucceed(transactionId, transactionId);
            } else {
                Log.d(TAG, "Error while consuming: " + result);
                payFailed(transactionId, "google  Purchase failed", false);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * The three purchase listeners differ only in the type handed to handlePurchaseResult,
     * matching the item type that doPay used to choose them.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            handlePurchaseResult(result, purchase, 1);
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mSingleFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "mSubFinishedListener : " + result + ", purchase: " + purchase);
            handlePurchaseResult(result, purchase, 2);
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mSubFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "mSubFinishedListener : " + result + ", purchase: " + purchase);
            handlePurchaseResult(result, purchase, 3);
        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    public void exit(Context context) {
        Log.d(TAG, "payManager exit....");
    }

    @Override
    public void buyProduct(String productID, String orderID) {
        Log.d(TAG, "游戏调用购买产品产品ID:" + productID);
        if (!isInitDown) {
            Log.d(TAG, "谷歌paySDK没有初始化无法购买");
            return;
        }
        PayConstant.PayItem payItem = PayConstant.PayItem.getItemByPayId(productID);
        if(payItem == null){
            Log.d(TAG, "payConstant中没有对应的商品productID");
            payFailed(orderID, "Warnings to buy goods not configured, platform group programmer to modify.", false);
            return;
        }
        // For example, if the inventory pass cached payload "x" for product "p", buyProduct("p",
        // "o1") stores PayData with orderNum "o1" and pltOrderNum "x", then reports success.
        if (!getSingleBuyCache().isEmpty() && getSingleBuyCache().containsKey(productID)) {
            Log.d(TAG, "有恢复购买项直接成功");
            setPayStatus(1);
            PayData payData = new PayData();
            payData.orderNum = orderID;
            payData.pltOrderNum = getSingleBuyCache().get(productID);
            payData.productId = productID;
            payData.productDesc = payItem.des;
            // A price that cannot be parsed is stored as 0.
            payData.productPrice = (float) TypeUtil.ObjectToDoubleDef(payItem.price, 0.0);
            PaySqliteHelper.getInstance(mContext).insertPayData(payData);
            platSucceed(orderID, getSingleBuyCache().get(productID));
            return;
        }
        payProduct(productID, orderID, payItem);
    }


    private void payProduct(final String productID, final String orderID, final PayConstant.PayItem item) {
        Log.d(TAG, "payManager buyProduct....");
        // Stored before the flow starts because the purchase listeners read orderID rather than
        // receiving it.
        this.orderID = orderID;
        setPayStatus(1);
        ((Activity) initContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setPayStatus(2);
                doPay(productID, orderID, item.type);
                PayData payData = new PayData();
                payData.orderNum = orderID;
                // The platform order number is recorded as the game's own order id.
                payData.pltOrderNum = orderID;
                payData.productId = productID;
                payData.productDesc = item.des;
                payData.productPrice = (float) TypeUtil.ObjectToDoubleDef(item.price, 0.0);
                PaySqliteHelper.getInstance(mContext).insertPayData(payData);
            }
        });
    }

    private void doPay(String productID, String orderID, int productType) {
        // productType picks the listener, and type 3 uses the subscription flow.
        // IabAsyncInProgressException means another helper operation is still running, and the
        // order fails at once.
        if (isPlay) {
            try {
                if (productType == 1) {
                    iabHelper.launchPurchaseFlow((Activity) initContext,
                            productID, REQUST_CODE,
                            mPurchaseFinishedListener, orderID);
                } else if (productType == 2) {
                    iabHelper.launchPurchaseFlow((Activity) initContext,
                            productID, REQUST_CODE,
                            mSingleFinishedListener, orderID);
                } else if (productType == 3) {
                    iabHelper.launchSubscriptionPurchaseFlow((Activity) initContext,
                            productID, REQUST_CODE,
                            mSubFinishedListener, orderID);
                }
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.d(TAG, "支付失败 gIabAsyncInProgressException:" + e.getMessage());
                payFailed(orderID, "gIabAsyncInProgressException", false);
            }
        } else {
            Log.d(TAG, "没有安装 google paly");
            payFailed(orderID, "google paly not found", false);
            // Running init again repeats the Play check and may open the store page again.
            init(initContext);
        }
    }

    private void handlePurchaseResult(IabResult result, Purchase purchase, int type) {
        // Every failure is reported against the shared orderID, not against anything read from the
        // purchase.
        if (iabHelper == null) {
            Log.d(TAG, "iabHelper为null");
            payFailed(orderID, "google Purchase failed", false);
            return;
        }
        if (result.isFailure()) {
            payFailed(orderID, "google Purchase failed", false);
            Log.d(TAG, "Error purchasing: " + result);
            return;
        }
        if (!verifyDeveloperPayload(purchase)) {
            payFailed(orderID, "google Purchase failed", false);
            Log.d(TAG, "Error purchasing. Authenticity verification failed.");
            return;
        }
        Log.d(TAG, "Purchase successful.");
        try {
            // Consumables succeed only later in mConsumeFinishedListener; one-time items and
            // subscriptions succeed immediately with orderID as both ids.
            if (type == 1) {
                iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else if (type == 2) {
                platSucceed(orderID, orderID);
            } else if (type == 3) {
                platSucceed(orderID, orderID);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            payFailed(orderID, "consumeAsync exception", false);
            Log.d(TAG, "Error consumeAsync failed.");
        }
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
    }


    @Override
    public void stop() {
        // After this the helper is null, so later listeners report failure or return, and init
        // must run again before buying.
        super.stop();
        if (broadcastReceiver != null) {
            initContext.unregisterReceiver(broadcastReceiver);
        }
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }

    public void mainToast(final String msg) {
        ((Activity) initContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserApp.showToast(msg);
            }
        });
    }

    protected boolean isHaveGooglePlay(Context context, String packageName) {
        // Lists every installed package with flags 0 and checks for an exact name match; a null
        // list gives false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();

        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after stop are dropped.
        if (iabHelper == null) return;
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void getSubscriptionResult(final String productID, String extParams) {
        // For example, a first call for "s" stores -999 and starts a query. A second call before
        // the result finds -999, stores it again and starts nothing because isQureying is set.
        // Once the listener stores 0, 1 or 2, a third call is answered from the cache.
        Log.d(TAG, "游戏查询订阅 产品ID : " + productID);
        if (!isInitDown || iabHelper == null || TextUtils.isEmpty(productID)) {
            return;
        }
        PayConstant.PayItem item = PayConstant.PayItem.getItemByPayId(productID);
        // Unknown products and consumables have no subscription state and get no callback.
        if(item == null || item.type == 1){
            return;
        }
        if (subCache == null) {
            subCache = new HashMap<String, Integer>();
        }
        // -999 marks a subscription whose query is still pending
        if (subCache.containsKey(productID) && subCache.get(productID) != -999) {
            Log.d(TAG, "游戏查询有缓存对象：" + subCache.get(productID) + "/" + productID);
            UserGameHelper.getSubscriptionResultCallBack(productID, subCache.get(productID));
            return;
        } else {
            subCache.put(productID, -999);
            if (!isQureying) {
                isQureying = true;
                ((Activity) initContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(iabHelper.mSetupDone) {
                                iabHelper.queryInventoryAsync(mSubInventoryListener);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "getSubscriptionResult失败" + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    IabHelper.QueryInventoryFinishedListener mSubInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure the -999 entries remain, so the next getSubscriptionResult call retries the
        // query. On success every cached id is refreshed, not just the one that triggered the
        // query.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished." + result);
            if (iabHelper == null || result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                isQureying = false;
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            Set<String> keySet = subCache.keySet();
            for (String productID : keySet) {
                Purchase gasPurchase = inventory.getPurchase(productID);
                if (gasPurchase == null || !verifyDeveloperPayload(gasPurchase)) {
                    UserGameHelper.getSubscriptionResultCallBack(productID, 0);
                    subCache.put(productID, 0);
                    Log.d(TAG, "订阅查询成功状态为：0/" + productID);
                } else {
                    if (gasPurchase.isAutoRenewing()) {
                        UserGameHelper.getSubscriptionResultCallBack(productID, 1);
                        subCache.put(productID, 1);
                        Log.d(TAG, "订阅查询成功状态为：1/" + productID);
                    } else {
                        UserGameHelper.getSubscriptionResultCallBack(productID, 2);
                        subCache.put(productID, 2);
                        Log.d(TAG, "订阅查询成功状态为：2/" + productID);
                    }
                }
            }
            isQureying = false;
        }
    };

    @Override
    public void startRestore() {
        Log.d(TAG, "游戏通知：可以查询恢复购买");
    }

    @Override
    public boolean isNeedResotre() {
        Log.d(TAG, "游戏调用：是否查询结束");
        if (isQueryInventoryDone) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String restoreProduct(String productID) {
        Log.d(TAG, "游戏调用：恢复购买productID：" + productID);
        // Returns the cached payload of an owned one-time item, or an empty string when the
        // inventory pass has not finished or the item is not owned.
        if (isQueryInventoryDone && !getSingleBuyCache().isEmpty() && getSingleBuyCache().containsKey(productID)) {
            String orderID = getSingleBuyCache().get(productID);
            Log.d(TAG, "查询到恢复购买的orderId：" + orderID);
            return orderID;
        } else {
            return "";
        }
    }

    private HashMap<String, String> getSingleBuyCache() {
        // Created lazily, because the inventory listener and buyProduct may reach it first.
        if (singleBuyCache == null) {
            singleBuyCache = new HashMap<String, String>();
        }
        return singleBuyCache;
    }

    @Override
    public String getCurrency() {
        // Prices are always reported in US dollars, whatever the store locale.
        return "USD";
    }

    @Override
    public void thirdUserLogin(LoginDelegate loginDelegate) {

    }

}
