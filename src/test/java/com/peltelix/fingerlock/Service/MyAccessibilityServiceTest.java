/*
 * Feeds notification events straight into MyAccessibilityService and checks three things: the
 * in-app broadcast it sends, the configuration it applies on connection, and that the overlay's
 * receiver turns each broadcast into one line of text. The overlay test depends on
 * UInterfaceService being created first, so its receiver is registered before the notifications
 * arrive.
 */
package com.peltelix.fingerlock.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.peltelix.fingerlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service, so it can take events without being bound.
     */
    private final MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);

    /**
     * Builds a notification-state event with a Notification attached and the given text lines,
     * then passes it to onAccessibilityEvent directly.
     */
    private void notify(String packageName, String... text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(new Notification());
        event.getText().addAll(Arrays.asList(text));
        service.onAccessibilityEvent(event);
    }

    @Test
    public void notificationBecomesInAppBroadcastUnlessEmpty() {
        notify("com.whatsapp", "Missed call from Anna");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.mytest.accessibility.CATCH_NOTIFICATION", intent.getAction());
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("com.whatsapp", intent.getStringExtra("extra_package"));
        // In these examples the message extra keeps only the text after "from": "Missed call from
        // Anna" becomes "Anna".
        assertEquals("Anna", intent.getStringExtra("extra_message"));
        // The time is sent as a 12-hour clock with two-digit hours and minutes and an AM or PM
        // suffix.
        assertTrue(intent.getStringExtra("extra_time").matches("\\d\\d:\\d\\d (AM|PM)"));

        // An event with no text sends nothing, so the count stays at 1.
        notify("com.whatsapp");
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void connectingSetsEventTypePackagesAndTimeout() {
        service.onServiceConnected();
        // The applied configuration is read from the service's private serviceInfo field.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "serviceInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
        assertTrue(Arrays.asList(info.packageNames).contains("org.telegram.messenger"));
        // 100 is the minimum interval in milliseconds between events of the same type that the
        // system delivers.
        assertEquals(100, info.notificationTimeout);
    }

    @Test
    public void overlayShowsEachForwardedNotification() {
        ServiceController<UInterfaceService> overlay = Robolectric.buildService(UInterfaceService.class).create();
        notify("com.whatsapp", "Message from Bob");
        notify("com.viber.voip", "Missed call from Eve");
        // Idling delivers the two broadcasts to the overlay's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        String[] lines = ((TextView) UInterfaceService.rootView.findViewById(R.id.notification_lines)).getText().toString().split("\n");
        assertEquals(2, lines.length);
        // Each line starts with the time, which varies, so only its end is compared.
        assertTrue(lines[0], lines[0].endsWith("com.whatsapp: Bob"));
        assertTrue(lines[1], lines[1].endsWith("com.viber.voip: Eve"));
        overlay.destroy();
    }
}
