/*
 * Keeps one manager per app id in a static map, shared by every caller. init starts the SDK with
 * the application context and records success in mInit; the optional callback then hears the
 * result. The native manager passes its own callback, which is how its listeners learn the init
 * outcome.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.utils.DAULogger;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.HashMap;

/**
 * Starts the Vungle SDK for one app id. The mediation core calls init at start; the adapters ask
 * isInit before they load.
 */
public class VungleManager {

    /**
     * Guarded by getInstance being synchronized, so two threads asking for the same id get the
     * same manager.
     */
    private static final HashMap<String, VungleManager> sManagers = new HashMap<String, VungleManager>();

    private final String mAppId;
    /**
     * Becomes true only in the success callback; nothing in this class sets it back to false, and
     * a failed init leaves it unchanged.
     */
    private boolean mInit = false;

    private VungleManager(String appId) {
        mAppId = appId;
    }

    public static synchronized VungleManager getInstance(String appId) {
        VungleManager manager = sManagers.get(appId);
        if (manager == null) {
            manager = new VungleManager(appId);
            sManagers.put(appId, manager);
        }
        return manager;
    }

    public boolean isInit() {
        return mInit;
    }

    public void init(Context context) {
        init(context, null);
    }

    void init(Context context, final InitCallback callback) {
        // The application context is passed so the SDK does not keep a reference to an activity;
        // each call starts a new SDK init.
        Vungle.init(mAppId, context.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                DAULogger.LogDByDebug("Vungle init success appId:" + mAppId);
                mInit = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                DAULogger.LogDByDebug("Vungle init error:" + throwable.getLocalizedMessage());
                if (callback != null) {
                    callback.onError(throwable);
                }
            }
        });
    }
}
