package com.drasarex.sdk.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

/**
 * Screen settings of the scanning screens.
 */
public class Util {
    private static final String TAG = "Util";
    private static Util instance;

    private Util() {
    }

    /**
     * Synchronized lazy creation, so only one instance is ever made.
     */
    public static synchronized Util Instance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    /**
     * The camera picture and the widgets are laid out for portrait, so the scanning screens stay
     * in portrait.
     */
    public void configOrientation(Activity activity) {
        // A null activity is ignored rather than failing.
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Called on the GL thread.
     */
    public void setScreenSize(int width, int height) {
        // Only logs the size. Nothing is stored.
        Log.i(TAG, "setScreenSize: " + width + "x" + height);
    }
}
