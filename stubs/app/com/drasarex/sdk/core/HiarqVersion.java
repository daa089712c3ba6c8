package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's version record (no native library exists here).
 * The app hands it to hiarqGetAlgorithmVersion and hiarqGetKeyVersion and reads nothing from it.
 */
public class HiarqVersion {
}
