/*
 * Relays pay and subscription results from the SDK to the one listener the game sets, held in a
 * static field. Each callback logs first and then forwards only if a listener is set. Results that
 * arrive before setGameListener are only logged and are lost.
 */
package com.weltaria.game;

import android.util.Log;

/**
 * The bridge to the game: the game sets its listener, and every pay result and subscription status
 * reaches it.
 */
public class UserGameHelper {

    public interface GameListener {
        void onPaySucceed(String orderID, String pltOrderNum);

        void onPayFailed(String orderID, String msg);

        // status: 0 未订阅, 1 订阅中(自动续订), 2 订阅中(不再续订)
        void onSubscriptionResult(String productID, int status);
    }

    private static final String TAG = "UserGameHelper";
    /**
     * Shared by all three callbacks. A later setGameListener replaces the earlier listener, and
     * setting null stops forwarding.
     */
    private static GameListener sListener;

    public static void setGameListener(GameListener listener) {
        sListener = listener;
    }

    public static void paySucceedCallBack(String orderID, String pltOrderNum) {
        Log.d(TAG, "paySucceed " + orderID + "/" + pltOrderNum);
        if (sListener != null) {
            sListener.onPaySucceed(orderID, pltOrderNum);
        }
    }

    public static void payFailedCallBack(String orderID, String msg) {
        Log.d(TAG, "payFailed " + orderID + " " + msg);
        if (sListener != null) {
            sListener.onPayFailed(orderID, msg);
        }
    }

    public static void getSubscriptionResultCallBack(String productID, int status) {
        Log.d(TAG, "subscription " + productID + ":" + status);
        if (sListener != null) {
            sListener.onSubscriptionResult(productID, status);
        }
    }
}
