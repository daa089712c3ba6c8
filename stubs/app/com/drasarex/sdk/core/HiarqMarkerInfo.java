package com.drasarex.sdk.core;

/**
 * Stand-in for the native recognition engine's marker record (no native library exists here).
 * Filled by hiarqGetMarkerInfo: the name the marker was added under (the ars id as text) and the
 * printed photo's size in mm, both taken from the key file.
 */
public class HiarqMarkerInfo {
    public String name;
    public int width;
    public int height;
}
