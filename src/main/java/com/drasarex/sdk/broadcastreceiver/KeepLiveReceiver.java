/*
 * Turns each received broadcast into a startService call for KeepLiveService, using an intent with
 * no extras; it keeps no state.
 */
package com.drasarex.sdk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drasarex.sdk.service.KeepLiveService;

/**
 * KeepLiveService 定时闹钟的接收者：重新启动 KeepLiveService（不带 "start"），由它调用 keepAlive 续期
 */
public class KeepLiveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("KeepLiveReceiver", "onReceive: keep alive");
        Intent serviceIntent = new Intent(context, KeepLiveService.class);
        // Starting a service that is already running only hands it a new start command, so
        // repeated alarms create no extra instances.
        context.startService(serviceIntent);
    }
}
