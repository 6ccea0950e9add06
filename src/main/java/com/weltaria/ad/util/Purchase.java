/*
 * Parses one purchase's JSON once, in the constructor, and keeps the raw JSON and signature next
 * to the extracted fields; the getters hand those fields out unchanged, and toString prints the
 * raw JSON and signature.
 */
package com.weltaria.ad.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play describes it in JSON; developerPayload carries the game's order id.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final boolean mIsAutoRenewing;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: getString throws JSONException when it is absent, and
        // construction fails. The opt calls below give "" or false for absent keys instead.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson + " signature:" + mSignature;
    }
}
