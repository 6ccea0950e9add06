/*
 * A plain data holder: platId names the platform, and adIdVals holds its comma-joined keys.
 */
package com.jh.config;

/**
 * One ad platform's share of an ad position: the platform id and its keys ("appId,placementId").
 */
public class DAUAdPlatDistribConfig {
    public int platId;
    public String adIdVals;
}
