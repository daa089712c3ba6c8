/*
 * Runs image recognition on a worker thread and tracking on the camera frame thread, sharing one
 * HiarqTargetInfo and a NONE, RECOGNIZED or TRACKING state. While the state is NONE, onNewFrame
 * copies each frame and flags it, and run() recognizes that copy. A hit moves the state to
 * RECOGNIZED, and from then on onNewFrame tracks each frame natively and reports tracking or loss.
 * onPause resets the state to NONE and parks run() in wait until onResume wakes it. On
 * interruption, run() clears the listener and tells the callback it stopped.
 */
package com.drasarex.sdk.thread;

import android.util.Log;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.HiarqTargetInfo;
import com.drasarex.sdk.core.ImageType;
import com.drasarex.sdk.core.NativeInterface;
import com.drasarex.sdk.listener.NewFrameListener;

import java.util.concurrent.locks.ReentrantLock;

public class ProcessRunnable implements Runnable, NewFrameListener {

    ReentrantLock lock = new ReentrantLock();
    private HiarqTargetInfo[] targetInfos;
    private long hiarCPtr;
    private long galleryCptr;
    // Written by the camera and UI threads while run() loops: volatile, so that run() sees them.
    private volatile boolean pause;
    private volatile byte[] recognizerData;

    volatile boolean needRecognize = false;
    private RunnableSateCallback callBack;

    public ProcessRunnable(long hiarCPtr, long galleryCPtr, ProcessListener processListener, RunnableSateCallback callBack) {
        this.hiarCPtr = hiarCPtr;
        this.galleryCptr = galleryCPtr;
        this.processListener = processListener;
        CameraSource.Instance().setNewFrameListener(this);
        // A single slot shared by recognition and tracking; each native call writes its result
        // here.
        targetInfos = new HiarqTargetInfo[1];
        targetInfos[0] = new HiarqTargetInfo();
        this.callBack = callBack;
    }

    /**
     * Declaration order matters, because native state codes index values() by ordinal.
     */
    enum State {
        RECOGNIZED,
        TRACKING,
        NONE;
    }

    private volatile State processState = State.NONE;

    volatile ProcessListener processListener;

    public void setProcessListener(ProcessListener processListener) {
        this.processListener = processListener;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * run() holds this monitor for its whole loop and releases it only inside wait(), so onResume
     * blocks until run() is parked. Clearing recognizerData means recognition restarts from a
     * frame taken after the pause.
     */
    public synchronized void onResume() {
        if (pause) {
            pause = false;
            recognizerData = null;
            notifyAll();
        }
    }

    public void onPause() {
        // The listener is cleared when recognition stops; frames may still come after that.
        ProcessListener processListener = this.processListener;
        if (processState != State.NONE) {
            if (processListener != null) {
                processListener.onLost(null);
            }
            processState = State.NONE;
        }
        pause = true;
        Log.i("CameraFragment", "onPause: ");
    }

    @Override
    public void onNewFrame(byte[] data, int width, int height, ImageType type) {
        if (processState == State.NONE) {
            lock.lock();
            // The frame is copied so that run() reads a stable buffer while the camera reuses or
            // replaces data.
            recognizerData = data.clone();
            needRecognize = true;
            lock.unlock();
        }
        ProcessListener processListener = this.processListener;
        // Tracking needs a listener. A RECOGNIZED target is tracked only while not paused, but
        // TRACKING continues even when paused.
        if (processListener != null && ((!pause && processState == State.RECOGNIZED) || processState == State.TRACKING)) {
            int ret = NativeInterface.hiarqTrack(hiarCPtr, data, targetInfos);
            // The native state is read as an ordinal, so 0 means RECOGNIZED, 1 TRACKING and 2
            // NONE. Any return other than 1 means NONE, which lets the next frame be flagged for
            // recognition.
            processState = ret == 1 ? State.values()[targetInfos[0].state] : State.NONE;
            if (processState == State.TRACKING) {
                processListener.onTracking(targetInfos[0]);
            } else {
                processListener.onLost(targetInfos[0]);
            }
        }
        RendererController.Instance().onFrame(data, width, height);
    }

    @Override
    public synchronized void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // The loop checks pause again after waking, so a spurious wakeup just waits again.
                if (pause) {
                    if (callBack != null) {
                        callBack.onRunnableSuspend();
                    }
                    wait();
                } else if (processState == State.NONE && needRecognize && recognizerData != null) {
                    // The gallery is realized on the first recognition attempt that finds it
                    // unrealized.
                    if (!NativeInterface.hiarqIsGalleryRealized(galleryCptr)) {
                        NativeInterface.hiarqRealizeGallery(galleryCptr);
                    }
                    int ret = NativeInterface.hiarqRecognize(hiarCPtr, recognizerData, targetInfos);
                    processState = ret == 1 ? State.values()[targetInfos[0].state] : State.NONE;
                    ProcessListener processListener = this.processListener;
                    if (processState == State.RECOGNIZED && processListener != null) {
                        processListener.onRecognized(targetInfos[0]);
                    }
                    // Cleared after each attempt so the same frame is not recognized twice.
                    // onNewFrame sets it again with the next frame while the state stays NONE.
                    needRecognize = false;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on interruption and on any exception. The callback is nulled after use, so it
            // hears of the stop only once.
            setProcessListener(null);
            if (callBack != null) {
                callBack.onRunnableStop();
            }
            callBack = null;
        }
    }

    public interface RunnableSateCallback {
        void onRunnableSuspend();

        void onRunnableStop();
    }
}
