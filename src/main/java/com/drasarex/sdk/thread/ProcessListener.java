/*
 * Callbacks through which ProcessRunnable reports a recognized, tracked or lost target.
 */
package com.drasarex.sdk.thread;

import com.drasarex.sdk.core.HiarqTargetInfo;

public interface ProcessListener {
    void onLost(HiarqTargetInfo targetInfo);

    void onRecognized(HiarqTargetInfo targetInfo);

    void onTracking(HiarqTargetInfo targetInfo);
}
