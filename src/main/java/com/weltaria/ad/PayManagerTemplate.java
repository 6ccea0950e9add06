/*
 * Pay managers extend this base. It keeps the context and a status number and routes every result
 * to the game. Subclasses run the store's buy flow and then call payFailed or platSucceed. Both of
 * these reset the status to idle before telling the game, so a new buy can start as soon as the
 * game hears back.
 */
package com.weltaria.ad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.game.UserGameHelper;

/**
 * Base of every pay manager: keeps the context and hands each pay result to the game.
 */
public abstract class PayManagerTemplate {

    /**
     * Set by either init overload; the overload given the Application keeps an application
     * context.
     */
    protected Context mContext;
    // 0 空闲, 1 购买开始, 2 支付流程中
    protected int payStatus = 0;

    public void initInApplication(Application context) {
        mContext = context;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Subclasses supply their own start-up logic here; the one-argument init above only stores the
     * context.
     */
    public abstract void init(Context context, boolean sceneOpen);

    public abstract void exit(Context context);

    public abstract void buyProduct(String productID, String orderID);

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void getSubscriptionResult(String productID, String extParams);

    public abstract void startRestore();

    public abstract boolean isNeedResotre();

    public abstract String restoreProduct(String productID);

    public abstract String getCurrency();

    public abstract void thirdUserLogin(LoginDelegate loginDelegate);

    public void setPayStatus(int status) {
        payStatus = status;
    }

    /**
     * Resets the status before the callback, so the game can start another buy from inside it.
     * showMsg controls only the toast; the game is told in every case.
     */
    public void payFailed(String orderID, String msg, boolean showMsg) {
        setPayStatus(0);
        if (showMsg) {
            UserApp.showToast(msg);
        }
        UserGameHelper.payFailedCallBack(orderID, msg);
    }

    /**
     * Resets the status to idle, then gives the game both the local order id and the platform's
     * order number.
     */
    public void platSucceed(String orderID, String pltOrderNum) {
        setPayStatus(0);
        UserGameHelper.paySucceedCallBack(orderID, pltOrderNum);
    }
}
