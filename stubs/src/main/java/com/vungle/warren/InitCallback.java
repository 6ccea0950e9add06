package com.vungle.warren;

/** Stand-in for the Vungle SDK's init callback. */
public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);
}
