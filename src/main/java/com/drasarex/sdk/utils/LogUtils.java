/*
 * Passes an info-level message straight to Android's Log under the caller's tag.
 */
package com.drasarex.sdk.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
