package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's camera calibration (no native library exists
 * here). hiarqGetPreferredCameraInfo fills it for the chosen preview size: focal lengths in
 * pixels of that size.
 */
public class HiarqCameraCalib {
    /** preview size the calibration belongs to */
    public int width;
    public int height;
    public float fx;
    public float fy;
}
