/*
 * Checks under Robolectric the lock overlay service: the home screen's preview either starts it or
 * opens the overlay permission settings. Creating it adds one full-screen overlay window with a
 * fixed background colour, which a long press on the thumb view dismisses. A stored picture
 * replaces that colour. The service's static rootView, layoutParams and serviceRunning fields are
 * read directly, so each test that creates the service also destroys it to clear them.
 */
package com.peltelix.fingerlock.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.peltelix.fingerlock.Activity.Home;
import com.peltelix.fingerlock.Activity.HomeTest;
import com.peltelix.fingerlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UInterfaceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void previewStartsOverlayOrAsksForOverlayPermission() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        HomeTest.click(home, "show_preview");
        // getNextStartedService removes the intent it returns from the recorded queue, so the
        // later assertNull sees only what the second click started.
        assertEquals(UInterfaceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        HomeTest.click(home, "show_preview");
        // Without overlay permission the same click must open the settings screen and start no
        // service at all.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void overlayCoversScreenAndUnlocksOnLongPress() {
        // create() runs only onCreate, so the overlay window is expected to be added there, with
        // no start command sent.
        ServiceController<UInterfaceService> overlay = Robolectric.buildService(UInterfaceService.class).create();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View rootView = UInterfaceService.rootView;
        assertEquals(Collections.singletonList(rootView), windowManager.getViews());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, UInterfaceService.layoutParams.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, UInterfaceService.layoutParams.height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, UInterfaceService.layoutParams.type);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking keeps just the two hiding flags, so any other visibility bits the service sets
        // do not affect the check.
        assertEquals(hidden, rootView.getSystemUiVisibility() & hidden);
        assertEquals(Color.parseColor("#263238"), ((ColorDrawable) rootView.getBackground()).getColor());
        assertTrue(UInterfaceService.serviceRunning);

        // performLongClick returns true only when a listener handled it; that listener must call
        // stopSelf, while removing the window and resetting the static fields is left to destroy.
        assertTrue(rootView.findViewById(R.id.thumb).performLongClick());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();
        assertTrue(windowManager.getViews().isEmpty());
        assertNull(UInterfaceService.rootView);
        assertFalse(UInterfaceService.serviceRunning);
    }

    @Test
    public void storedPictureIsTheBackground() {
        Bitmap picture = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so the pixel check below allows a margin instead of comparing with
        // Color.RED exactly.
        picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // commit writes synchronously, so the service created right after reads both values; with
        // bg_type 1 and a Base64 JPEG in image_data, the picture is expected to become the
        // background.
        app.getSharedPreferences("thumb_lock_preference", Context.MODE_PRIVATE).edit().putInt("bg_type", 1)
                .putString("image_data", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT)).commit();

        ServiceController<UInterfaceService> overlay = Robolectric.buildService(UInterfaceService.class).create();
        Bitmap background = ((BitmapDrawable) UInterfaceService.rootView.getBackground()).getBitmap();
        assertEquals(20, background.getWidth());
        assertEquals(30, background.getHeight());
        // Samples the centre, (10, 15), of the 20 by 30 picture.
        int pixel = background.getPixel(10, 15);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 15);
        // Destroying removes the window and clears the static fields so they do not carry over
        // into other tests.
        overlay.destroy();
    }
}
