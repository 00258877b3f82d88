/*
 * Sends system broadcasts through the app and checks which service BrdCast requests in response.
 * On boot it requests ServiceOnOff, but only once screen_lock_enable is stored as true. On screen
 * off and on it requests UInterfaceService, unless UInterfaceService.isActive marks a call in
 * progress.
 */
package com.peltelix.fingerlock.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peltelix.fingerlock.Service.ServiceOnOff;
import com.peltelix.fingerlock.Service.UInterfaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BrdCastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling runs the receivers; the next recorded start request, or null when there is none,
        // shows what the broadcast triggered.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsLockServiceOnlyWhenEnabled() {
        // When no preference has been stored, boot must start nothing.
        assertNull(send(Intent.ACTION_BOOT_COMPLETED));
        app.getSharedPreferences("thumb_lock_preference", Context.MODE_PRIVATE).edit().putBoolean("screen_lock_enable", true).commit();
        assertEquals(ServiceOnOff.class.getName(), send(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    @Test
    public void screenOffAndOnStartOverlayUnlessInCall() {
        // The screen receiver exists only while ServiceOnOff is created, so it is created before
        // sending and destroyed at the end to unregister it.
        ServiceController<ServiceOnOff> lock = Robolectric.buildService(ServiceOnOff.class).create();
        UInterfaceService.isActive = false;
        assertEquals(UInterfaceService.class.getName(), send(Intent.ACTION_SCREEN_OFF).getComponent().getClassName());
        assertEquals(UInterfaceService.class.getName(), send(Intent.ACTION_SCREEN_ON).getComponent().getClassName());
        // isActive is a static field, so it is reset at the end; otherwise it would leak into
        // later tests.
        UInterfaceService.isActive = true;
        assertNull(send(Intent.ACTION_SCREEN_ON));
        UInterfaceService.isActive = false;
        lock.destroy();
    }
}
