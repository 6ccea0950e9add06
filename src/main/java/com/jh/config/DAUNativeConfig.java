package com.jh.config;

/**
 * The config of a native ad position, handed to its adapters by the mediation core.
 */
public class DAUNativeConfig {
}
