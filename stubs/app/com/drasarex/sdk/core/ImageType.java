package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's frame format type (no native library exists
 * here). CameraSource asks the camera for NV21 preview frames (Y plane, then interleaved VU).
 */
public enum ImageType {
    NV21
}
