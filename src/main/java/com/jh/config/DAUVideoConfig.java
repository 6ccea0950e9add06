package com.jh.config;

/**
 * The config of a video ad position, handed to its adapters by the mediation core.
 */
public class DAUVideoConfig {
}
