/*
 * Shows short toasts and logs each message before showing it. Success messages go to the log at
 * info level and errors at warning level, so each toast shown by these methods also leaves a line
 * in the log.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast 工具类
 * success 为 true 表示成功提示，false 表示错误提示（错误提示同时记入日志）。
 */
public class ToastUtils {
    private static final String TAG = "ToastUtils";

    /**
     * 短时间提示，返回显示的 Toast，调用者可以 cancel（MainActivity 的退出提示）
     */
    public static Toast showShort(Context context, String msg, boolean success) {
        log(msg, success);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        // The Toast is returned so the caller can cancel it before its short duration runs out.
        return toast;
    }

    /**
     * 在屏幕中间显示的短时间提示
     */
    public static void showVerticalToast(Context context, String msg, boolean success) {
        log(msg, success);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // CENTER with zero x and y offsets places the toast in the middle of the screen instead of
        // its default spot.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static void log(String msg, boolean success) {
        if (success) {
            Log.i(TAG, "toast: " + msg);
        } else {
            Log.w(TAG, "toast(error): " + msg);
        }
    }
}
