/*
 * While this service runs, the system keyguard stays disabled and a BrdCast receiver is registered
 * for screen-on and screen-off events. onDestroy undoes both.
 */
package com.peltelix.fingerlock.Service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.peltelix.fingerlock.Receiver.BrdCast;

public class ServiceOnOff extends Service {
    BroadcastReceiver screenReceiver;
    KeyguardManager.KeyguardLock keyguardLock;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The lock is created once per service instance, and onDestroy calls reenableKeyguard on
        // this same object.
        keyguardLock = keyguardManager.newKeyguardLock("IN");
        keyguardLock.disableKeyguard();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        screenReceiver = new BrdCast();
        registerReceiver(screenReceiver, intentFilter);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }
}
