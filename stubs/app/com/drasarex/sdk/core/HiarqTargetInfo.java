package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's target record (no native library exists here).
 * hiarqRecognize and hiarqTrack fill it; ProcessRunnable reads state as an index into its State
 * enum, MyGLSurfaceView reads markerIndex and hands pose to the widgets.
 */
public class HiarqTargetInfo {
    /** state values, in ProcessRunnable.State's order */
    public static final int STATE_RECOGNIZED = 0;
    public static final int STATE_TRACKING = 1;
    public static final int STATE_NONE = 2;

    public int state = STATE_NONE;

    /** index of the marker in its gallery, for hiarqGetMarkerInfo */
    public int markerIndex = -1;

    /** model-view matrix of the marker plane (column-major, OpenGL camera space, mm) */
    public float[] pose = new float[16];
}
