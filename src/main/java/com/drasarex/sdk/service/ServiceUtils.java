/*
 * Checks whether a service is running by comparing its class name with each entry in the
 * ActivityManager's running-service list.
 */
package com.drasarex.sdk.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 服务工具类
 */
public class ServiceUtils {

    /**
     * 判断服务是否在运行
     *
     * @param className 服务的完整类名，如 LoginService.class.getName()
     */
    public static boolean isWorked(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry. Since Android O this call reports only the
        // calling app's own services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // An exact, case-sensitive match on the full class name, so a short name such as
            // "LoginService" never matches.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
