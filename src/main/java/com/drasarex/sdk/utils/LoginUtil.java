/*
 * Runs the oauth request. It first refreshes GetTakenUtil's shared nonce, timestamp and signature,
 * then passes them with its appKey to RetrofitClient, which returns a Subscription the caller can
 * unsubscribe.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.base.BaseSubscriber;

import rx.Subscription;

/**
 * oauth：用 appKey + 新的 nonce/timestamp/signature 换取 token 和接口表(ApiManager)
 */
public class LoginUtil {
    private static final String TAG = "LoginUtil";
    private static LoginUtil instance;

    private LoginUtil() {
    }

    /**
     * Synchronized, so two threads making their first call at the same time cannot create two
     * instances.
     */
    public static synchronized LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    /**
     * GET <server_url>oauth，结果在主线程交给 subscriber
     */
    public Subscription oauth(Context context, BaseSubscriber<ApiManager> subscriber) {
        // Runs before the static fields below are read, so the request carries the values this
        // call just set up.
        GetTakenUtil.refreshSignature();
        Log.i(TAG, "oauth: nonce=" + GetTakenUtil.nonce + " timestamp=" + GetTakenUtil.timestamp);
        return RetrofitClient.getInstance(context).oauth(GetTakenUtil.appKey, GetTakenUtil.nonce,
                GetTakenUtil.timestamp, GetTakenUtil.signature, subscriber);
    }
}
