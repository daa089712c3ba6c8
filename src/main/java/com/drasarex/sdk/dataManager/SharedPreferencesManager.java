/*
 * Keeps the sign-in details in one private preferences file, through static helpers that need only
 * a Context. Every getter returns null for a missing key. Every write goes through apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.drasarex.sdk.dataManager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录信息：手机号、密码（明文，LoginService 自动登录时再做 MD5）、用户名
 */
public class SharedPreferencesManager {
    /**
     * This is a separate file from the "message" one that Data uses for read uuids, so clearing
     * login data here leaves those untouched.
     */
    private static final String SHARED_NAME = "user_info";
    private static final String KEY_NUMBER = "user_number";
    private static final String KEY_PWD = "user_pwd";
    private static final String KEY_NAME = "user_name";

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    //保存手机号和密码
    public static void setUserNumberAndPwd2Shared(Context context, String number, String pwd) {
        getShared(context).edit()
                .putString(KEY_NUMBER, number)
                .putString(KEY_PWD, pwd)
                .apply();
    }

    //密码，没有时为 null
    public static String getUserPwdForShared(Context context) {
        return getShared(context).getString(KEY_PWD, null);
    }

    //手机号，没有时为 null
    public static String getUserNumberForShared(Context context) {
        return getShared(context).getString(KEY_NUMBER, null);
    }

    //用户名，没有时为 null
    public static String getUserNameForShared(Context context) {
        return getShared(context).getString(KEY_NAME, null);
    }

    public static void setUserName(Context context, String name) {
        getShared(context).edit().putString(KEY_NAME, name).apply();
    }

    /**
     * 退出登录或重置密码后清除手机号和密码，下次打开不再自动登录
     */
    public static void clearLogindata(Context context) {
        // The user name is kept; only the mobile and password keys are removed.
        getShared(context).edit()
                .remove(KEY_NUMBER)
                .remove(KEY_PWD)
                .apply();
    }
}
