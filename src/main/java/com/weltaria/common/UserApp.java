/*
 * Stores the running Application in a static field and starts PayManager's in-application setup at
 * process start, so showToast works only after onCreate has run.
 */
package com.weltaria.common;

import android.app.Application;
import android.widget.Toast;

import com.weltaria.ad.PayManager;

/**
 * The SDK's Application.
 */
public class UserApp extends Application {

    private static UserApp sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        PayManager.getInstance().initInApplication(this);
    }

    public static void showToast(String msg) {
        Toast.makeText(sApp, msg, Toast.LENGTH_SHORT).show();
    }
}
