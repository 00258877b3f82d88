/*
 * Handles screen and boot broadcasts. While UInterfaceService.isActive is false, a screen-on or a
 * screen-off event starts UInterfaceService. When boot completes, ServiceOnOff is started only if
 * the "screen_lock_enable" preference is true.
 */
package com.peltelix.fingerlock.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peltelix.fingerlock.Service.ServiceOnOff;
import com.peltelix.fingerlock.Service.UInterfaceService;

public class BrdCast extends BroadcastReceiver {
    SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences("thumb_lock_preference", Context.MODE_MULTI_PROCESS);
        if (!UInterfaceService.isActive) {
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                context.startService(new Intent(context.getApplicationContext(), UInterfaceService.class));
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                context.startService(new Intent(context.getApplicationContext(), UInterfaceService.class));
            }
        }
        // The boot check runs whatever isActive is. The preference defaults to false, so with no
        // stored value nothing is started.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            if (preferences.getBoolean("screen_lock_enable", false))
                context.startService(new Intent(context, ServiceOnOff.class));
        }
    }
}
