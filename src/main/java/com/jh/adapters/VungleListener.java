/*
 * Each listener holds two waiting flags, which the manager reads before routing SDK callbacks.
 * waitForAd names the one placement this listener follows. The init flag marks that it wants the
 * next init result; the manager clears that flag when it delivers the result.
 */
package com.jh.adapters;

/**
 * One adapter's ear on VungleNativeManager. The manager hands a load or play callback only to the
 * listeners waiting for that placement, and the init result only to those waiting for init.
 */
public abstract class VungleListener {

    private String mWaitingForPlacement;
    private boolean mWaitingInit = false;

    /**
     * Only one placement is followed at a time; a new call replaces the old one, and passing null
     * makes the listener match nothing.
     */
    public void waitForAd(String placementId) {
        mWaitingForPlacement = placementId;
    }

    public boolean isWaitingForAd(String placementId) {
        // Comparing from the given id keeps the check null-safe: a null id, or no placement set
        // yet, gives false.
        return placementId != null && placementId.equals(mWaitingForPlacement);
    }

    public void setWaitingInit(boolean waitingInit) {
        mWaitingInit = waitingInit;
    }

    public boolean isWaitingInit() {
        return mWaitingInit;
    }

    public abstract void onAdEnd(String id, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    public abstract void onAdStart(String id);

    public abstract void onAdAvailable();

    public abstract void onAdFailedToLoad();

    public abstract void onAdFail(String id);

    public abstract void onInitialized(boolean isSuccess);
}
