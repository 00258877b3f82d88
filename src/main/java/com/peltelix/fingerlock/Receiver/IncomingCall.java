/*
 * Shows or hides the overlay kept in UInterfaceService's static fields as the phone call state
 * changes. An outgoing call marks the service active and stops it. A ringing or off-hook state
 * marks it active, may speak the caller's contact name or number, and makes the overlay invisible.
 * The idle state marks it inactive and, if the service is running, makes the overlay visible again
 * and restarts the service. Each overlay step runs only when both windowManager and rootView are
 * non-null.
 */
package com.peltelix.fingerlock.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.peltelix.fingerlock.Service.UInterfaceService;

public class IncomingCall extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences;
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // isActive is set before the service is stopped, so BrdCast does not start
            // UInterfaceService again on screen events during the call.
            UInterfaceService.isActive = true;
            if (UInterfaceService.windowManager != null && UInterfaceService.rootView != null) {
                try {
                    context.stopService(new Intent(context.getApplicationContext(), UInterfaceService.class));
                } catch (IllegalArgumentException e) { }
            }
            return;
        }
        // For any other action, the call state is read from TelephonyManager rather than from the
        // intent.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Clearing isActive lets BrdCast start UInterfaceService again on screen events
                // once the call is over.
                UInterfaceService.isActive = false;
                if (UInterfaceService.windowManager != null && UInterfaceService.rootView != null) {
                    try {
                        if (UInterfaceService.serviceRunning) {
                            UInterfaceService.speak("");
                            // The overlay is made visible and then reapplied through
                            // updateViewLayout with the stored layoutParams before the service is
                            // started again.
                            UInterfaceService.rootView.setVisibility(View.VISIBLE);
                            UInterfaceService.hideSystemUi();
                            UInterfaceService.windowManager.updateViewLayout(UInterfaceService.rootView, UInterfaceService.layoutParams);
                            context.startService(new Intent(context.getApplicationContext(), UInterfaceService.class));
                            return;
                        }
                    } catch (IllegalStateException e) { }
                }
                return;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                UInterfaceService.isActive = true;
                if (UInterfaceService.windowManager != null && UInterfaceService.rootView != null) {
                    Cursor cursor = null;
                    try {
                        if (UInterfaceService.serviceRunning) {
                            // In normal ringer mode announce stays true. In silent or vibrate mode
                            // the matching preference decides whether the caller is announced;
                            // both default to true.
                            boolean announce = true;
                            sharedPreferences = context.getApplicationContext().getSharedPreferences("thumb_lock_preference", Context.MODE_MULTI_PROCESS);
                            // When "is_missed_or_msg" is false, the ringer mode and caller are
                            // never checked, and the code goes straight to hiding the overlay.
                            if (sharedPreferences.getBoolean("is_missed_or_msg", true)) {
                                switch (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
                                    case AudioManager.RINGER_MODE_SILENT:
                                        announce = sharedPreferences.getBoolean("silent_vibrate_mode", true);
                                        break;
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        announce = sharedPreferences.getBoolean("silent_vibrate_mode_2", true);
                                        break;
                                }
                                if (announce && intent.getStringExtra("incoming_number") != null) {
                                    String caller = intent.getStringExtra("incoming_number");
                                    // Looks up the display name of the contact whose number
                                    // matches the caller. The number is URL-encoded into the path
                                    // of the PhoneLookup filter URI.
                                    cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(caller)), new String[]
                                            {ContactsContract.PhoneLookup.DISPLAY_NAME}
                                            , null, null, null);
                                    // moveToFirst returns false when no contact matches, and the
                                    // code then falls back to speaking the raw number.
                                    if (cursor != null && cursor.moveToFirst()) {
                                        UInterfaceService.speak("A call is coming from " + cursor.getString(0) + ". please pick up the call");
                                    } else {
                                        // The regex puts a space after each group of three
                                        // characters unless that group ends the string. For
                                        // example, "1234567890" becomes "123 456 789 0", and
                                        // "123456789" becomes "123 456 789", so the number is
                                        // spoken in short groups. A long toast also shows the
                                        // number formatted by PhoneNumberUtils.
                                        UInterfaceService.speak("A call is coming from " + caller.replaceAll("(.{3})(?!$)", "$1 ") + ". please pick up the call");
                                        Toast.makeText(context.getApplicationContext(), "Incoming BROADCAST = " + PhoneNumberUtils.formatNumber(caller), Toast.LENGTH_LONG).show();
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                            // The overlay is hidden whether or not an announcement was made, and
                            // updateViewLayout reapplies it with the stored layoutParams.
                            UInterfaceService.rootView.setVisibility(View.INVISIBLE);
                            UInterfaceService.windowManager.updateViewLayout(UInterfaceService.rootView, UInterfaceService.layoutParams);
                            return;
                        }
                    } catch (Exception e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Throwable th) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return;
            default:
        }
    }
}
