package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's version record (no native library exists here).
 * Filled by hiarqGetAlgorithmVersion and hiarqGetKeyVersion.
 */
public class HiarqVersion {
    public int major;
    public int minor;
}
