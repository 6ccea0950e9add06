package com.vungle.warren;

/** Stand-in for the Vungle SDK's play options; the stand-in plays every ad alike. */
public class AdConfig {
}
