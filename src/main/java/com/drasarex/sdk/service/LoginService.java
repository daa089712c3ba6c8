/*
 * Restores a session in two steps. oauth fetches an ApiManager holding the token and stores it in
 * UserInfoManager. login then signs in with the number and password kept in shared preferences and
 * stores the UserRes. A successful sign-in starts KeepLiveService with the start extra, so only
 * the alarm is set, and then stops this service. Failures retry after one second on a new thread,
 * and a rejected sign-in returns to oauth. Both subscriptions are registered under fixed keys so
 * onDestroy can cancel them.
 */
package com.drasarex.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drasarex.sdk.dataManager.SharedPreferencesManager;
import com.drasarex.sdk.entrty.ApiManager;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.entrty.UserRes;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.RxApiManager;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;
import com.drasarex.sdk.utils.FileUtil;
import com.drasarex.sdk.utils.GetTakenUtil;
import com.drasarex.sdk.utils.LoginUtil;

import java.lang.ref.WeakReference;

import rx.Subscription;

public class LoginService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A token without user info goes straight to sign-in. When both are present, this
            // start does nothing.
            if (UserInfoManager.getUserInfoManager().getApiManager().getToken() == null) {
                oauth();
            }else{
                if (UserInfoManager.getUserInfoManager().getUserRes().getInfo() == null) {
                    login();
                }
            }
        } catch (Exception e) {
            // Any exception while reading the session, such as a NullPointerException from an
            // absent manager or UserRes, falls back to a full oauth.
            oauth();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void oauth() {
        Subscription sub = LoginUtil.getInstance().oauth(getApplicationContext(), new BaseSubscriber<ApiManager>(getApplicationContext(), false) {
            @Override
            public void onError(ExceptionHandle.ResponeThrowable e) {
                Log.i("LoginService", "onError: " + e);
                reOauch();
            }
            @Override
            public void onNext(ApiManager baseRes) {
                Log.i("LoginService", "onNext: baseRes:" + baseRes);
                // Only retCode 0 is accepted; any other code schedules another oauth.
                if (baseRes.getRetCode() == 0) {
                    UserInfoManager.getUserInfoManager().setApiManager(baseRes);
                    login();
                } else {
                    reOauch();
                }
            }
        });
        RxApiManager.get().add("loginServerOauth", sub);
    }

    private void reOauch() {
        // A new thread keeps the one-second pause off the thread that delivers the callback. There
        // is no retry count, so each failure schedules another attempt.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                oauth();
            }
        }.start();
    }

    private void reLogin() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                login();
            }
        }.start();
    }

    private void login() {
        String pwd = SharedPreferencesManager.getUserPwdForShared(getApplicationContext());
        String number = SharedPreferencesManager.getUserNumberForShared(getApplicationContext());
        // Without both stored credentials there is nothing to sign in with, so the service stops
        // and KeepLiveService is not started from here.
        if (pwd != null && number != null) {
            // The stored password is passed through GetTakenUtil.toMD5 before it is sent.
            Subscription sub = RetrofitClient.getInstance(getApplicationContext()).createBaseApi().signin(GetTakenUtil.toMD5(pwd), number, new BaseSubscriber<UserRes>(getApplicationContext(), false) {
                @Override
                public void onError(ExceptionHandle.ResponeThrowable e) {
                    Log.i("LoginService", "onError: " + e);
                    reLogin();
                }

                @Override
                public void onNext(UserRes userRes) {
                    Log.i("LoginService", "onNext: userRes:" + userRes);
                    if (userRes.getRetCode() == 0) {
                        UserInfoManager.getUserInfoManager().setUserRes(userRes);
                        Intent servicesIntent = new Intent(LoginService.this, KeepLiveService.class);
                        // start=true makes KeepLiveService skip its keep-alive request and only
                        // set the alarm, since the token was just obtained.
                        servicesIntent.putExtra("start",true);
                        startService(servicesIntent);
                        stopSelf();
                    } else {
                        Log.i("LoginService", "onNext: " + userRes);
                        // A rejected sign-in restarts from oauth, which fetches a new token,
                        // instead of retrying the same sign-in.
                        reOauch();
                    }
                }
            });
            RxApiManager.get().add("loginServerlogin", sub);
        } else {
            stopSelf();
        }
    }

    private void setAlbumList() {
        FileUtil.getAlbumList(new WeakReference<>(getApplicationContext()), 0, 20, null,false);
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any oauth or sign-in request still pending, so its callback does not act after
        // the service stops.
        RxApiManager.get().cancel("loginServerOauth");
        RxApiManager.get().cancel("loginServerlogin");
    }
}
