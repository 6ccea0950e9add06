package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Google ads SDK's MediaView: a FrameLayout that holds an ad's media. */
public class MediaView extends FrameLayout {
    /**
     * Unlike the SDK's MediaView, this has no AttributeSet constructor, so it cannot be inflated
     * from layout XML.
     */
    public MediaView(Context context) {
        super(context);
    }
}
