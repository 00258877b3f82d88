/*
 * Listens for notification events from a fixed list of app packages and rebroadcasts each one
 * within this app. onServiceConnected sets the filter: event type, package names, feedback type
 * and timeout. onAccessibilityEvent then takes the first text entry of each notification event,
 * removes some call and message words, stamps it with the current time and sends it with the
 * sender's package name. The broadcast goes out as an intent restricted to this app's own package.
 */
package com.peltelix.fingerlock.Service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyAccessibilityService extends AccessibilityService {

    /**
     * A single instance is filled in by onServiceConnected and then handed to setServiceInfo.
     */
    private final AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

    @SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Callback for {@link android.view.accessibility.AccessibilityEvent}s.
     *
     * @param event The new event. This event is owned by the caller and cannot be used after this method returns.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final int eventType = event.getEventType();
        if(eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
            String sender = (String) event.getPackageName();
            // Only events whose parcelable data is a Notification are forwarded. Other events of
            // this type are dropped without logging.
            if(event.getParcelableData() instanceof Notification){
                List<CharSequence> notiText = event.getText();
                if(notiText.size() > 0) {
                    // Only the first text entry is forwarded. Any further entries in the list are
                    // ignored.
                    String msg = notiText.get(0).toString();
                    try {
                        Intent intent = new Intent("com.mytest.accessibility.CATCH_NOTIFICATION");
                        // setPackage limits delivery to receivers inside this app's own package.
                        intent.setPackage(getPackageName());
                        intent.putExtra("extra_package", sender);
                        // Removes every case-sensitive occurrence of "Missed ", "call ", "Message
                        // " or "from ", each with its trailing space. For example, "Missed call
                        // from Home" becomes "Home".
                        intent.putExtra("extra_message", msg.replaceAll("Missed |call |Message |from ", ""));
                        intent.putExtra("extra_time", dateFormat.format(new Date()));
                        getApplicationContext().sendBroadcast(intent);
                    }catch (Exception e){
                        Log.e("MyAccessibilityService", e.toString());
                    }
                } else{
                    Log.e("MyAccessibilityService", "Notification Message is empty. Can not broadcast");
                }
            }
        }
        else{
            Log.v("MyAccessibilityService", "Got un-handled Event");
        }
    }

    /**
     * Callback for interrupting the accessibility feedback.
     */
    @Override
    public void onInterrupt() {

    }

    /**
     * Called after the system has bound to the service; sets the
     * {@link android.accessibilityservice.AccessibilityServiceInfo} of this service.
     *
     * @see android.accessibilityservice.AccessibilityServiceInfo
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onServiceConnected() {
        // Set the type of events that this service wants to listen to. Others
        // won't be passed to this service.
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        // Only events from these applications are passed to this service.
        serviceInfo.packageNames = new String[] {"com.whatsapp",
                                                 "com.facebook.orca",
                                                 "com.imo.android.imoim",
                                                 "com.twitter.android",
                                                 "com.tencent.mm",
                                                 "com.viber.voip",
                                                 "jp.naver.line.android",
                                                 "com.linkedin.android",
                                                 "com.skype.raider",
                                                 "com.bsb.hike",
                                                 "com.tumbler",
                                                 "org.telegram.messenger",
                                                 "com.sec.chaton",
                                                 "com.jiochat.jiochatapp",
                                                 "com.jb.gosm",
                                                 "com.instanza.baba",
                                                 "com.yahoo.mobile.client.android.im",
                                                 "com.asus",
                                                 "com.rebelvox.voxer",
                                                 "com.connectivityapps.hotmail",
                                                 "com.google.android.talk",
                                                 "kik.android",
                                                 "com.kako.talk",
                                                 "com.nimbuzz",
                                                 "com.snapchat.android",
                                                 "com.calea.echo",
                                                 "com.sgiggle"};

        // Set the type of feedback your service will provide.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // FEEDBACK_ALL_MASK is used only when the version check allows it. Older versions get
            // FEEDBACK_GENERIC.
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        }
        else{
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        }

        // Sets the minimum gap, in milliseconds, between two events of the same type that the
        // system delivers to this service.
        serviceInfo.notificationTimeout = 100;

        this.setServiceInfo(this.serviceInfo);
    }
}
