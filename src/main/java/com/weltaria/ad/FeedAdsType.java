/*
 * Holds the int code for each feed ad kind; one kind is defined.
 */
package com.weltaria.ad;

/**
 * The kinds of feed ads a native ad's content is drawn as.
 */
public class FeedAdsType {
    public static final int DATA_VIEW_ADMOB = 1;
}
