/*
 * Keeps a session token alive by sending a keep-alive request and, on success, setting a wakeup
 * alarm that broadcasts to KeepLiveReceiver after half the token's expire time. When there is no
 * token, the request errors, or the server answers with a nonzero code, the token is cleared and
 * LoginService is started unless it is already running. An intent extra "start" set to true skips
 * the request and only sets the alarm; LoginService sends it right after a fresh sign-in.
 */
package com.drasarex.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.drasarex.sdk.broadcastreceiver.KeepLiveReceiver;
import com.drasarex.sdk.entrty.BaseResult;
import com.drasarex.sdk.entrty.UserInfoManager;
import com.drasarex.sdk.net.RetrofitClient;
import com.drasarex.sdk.net.base.BaseSubscriber;
import com.drasarex.sdk.net.base.ExceptionHandle;

public class KeepLiveService extends Service{
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("KeepLiveService","onStartCommand executed");
        // Stays false when the service is restarted with a null intent, so such a start sends a
        // keep-alive request.
        boolean startFlag = false;
        if(intent != null){
            startFlag = intent.getBooleanExtra("start",false);
        }
        if(UserInfoManager.getUserInfoManager().getApiManager().getToken() != null){
            if(!startFlag) {
                RetrofitClient.getInstance(getApplicationContext()).keepAlive(UserInfoManager.getUserInfoManager().getApiManager().getToken(), new BaseSubscriber<BaseResult>(this, false) {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        Log.i("KeepLiveService", "onError: " + e);
                        reLogin();
                    }
                    @Override
                    public void onNext(BaseResult baseResult) {
                        Log.i("KeepLiveService", "onNext: " + baseResult);
                        // Only retCode 0 counts as alive; any other code drops the token and goes
                        // through sign-in again.
                        if (baseResult.getRetCode() == 0) {
                            send();
                        } else {
                            reLogin();
                        }
                    }
                });
            }else {
                send();
            }
        }else{
            reLogin();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reLogin(){
        if(UserInfoManager.getUserInfoManager().getApiManager() != null){
            UserInfoManager.getUserInfoManager().getApiManager().setToken(null);
        }
        // A running LoginService is not sent another start, which would begin a second oauth
        // round.
        boolean isWorked = ServiceUtils.isWorked(LoginService.class.getName(),getApplicationContext());
        if(!isWorked) {
            Intent intent = new Intent(getApplicationContext(), LoginService.class);
            getApplicationContext().startService(intent);
        }
    }

    private void send() {
        // One-hour fallback, kept only when there is no ApiManager.
        int time = 1000*60*60;
        if(UserInfoManager.getUserInfoManager().getApiManager() != null){
            // Records when the token was last confirmed alive.
            UserInfoManager.getUserInfoManager().getApiManager().setTokenGeneratedTime(System.currentTimeMillis());
            // getExpire is halved and then treated as seconds: an expire of 7200 gives 3600 * 1000
            // = 3,600,000 ms, one hour. Integer division drops a remainder, so 7201 gives the
            // same.
            time = (UserInfoManager.getUserInfoManager().getApiManager().getExpire()/2) * 1000;
        }
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + time;
        Intent i = new Intent(this, KeepLiveReceiver.class);
        // Request code 0 with no flags gives an equal PendingIntent each time, so set replaces any
        // earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when due.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
