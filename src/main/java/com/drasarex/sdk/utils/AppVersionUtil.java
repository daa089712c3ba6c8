/*
 * Reads the versionName of this app's own package from the PackageManager.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 应用版本信息
 */
public class AppVersionUtil {

    /**
     * 版本名（manifest 中的 versionName），取不到时返回 null
     */
    public static String getAPPVersionName(Context context) {
        try {
            // Flags 0 are enough, because only the basic fields such as versionName are needed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("AppVersionUtil", "getAPPVersionName: " + e);
            return null;
        }
    }
}
