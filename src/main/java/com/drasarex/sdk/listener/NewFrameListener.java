package com.drasarex.sdk.listener;

import com.drasarex.sdk.core.ImageType;

/**
 * Receives every camera preview frame from CameraSource, on the camera callback thread.
 */
public interface NewFrameListener {
    /**
     * Called once per preview frame on the camera thread, so it should return quickly.
     */
    void onNewFrame(byte[] data, int width, int height, ImageType type);
}
