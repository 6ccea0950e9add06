package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for a Vungle native ad: its rendered view is a plain solid-coloured view. A click on it
 * ends the ad with the call-to-action flag set.
 */
public class VungleNativeAd {

    private final Context mContext;
    private final String mPlacementId;
    private final PlayAdCallback mCallback;
    private View mView;

    VungleNativeAd(Context context, String placementId, PlayAdCallback callback) {
        mContext = context;
        mPlacementId = placementId;
        mCallback = callback;
    }

    /**
     * Returns a blank coloured view rather than the SDK's rendered ad content.
     */
    public View renderNativeView() {
        mView = new View(mContext);
        mView.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onAdEnd(mPlacementId, true, true);
            }
        });
        Vungle.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAdStart(mPlacementId);
            }
        });
        return mView;
    }

    public void finishDisplayingAd() {
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }
}
