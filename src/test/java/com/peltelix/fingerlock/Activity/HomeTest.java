/*
 * Drives the Home settings screen the way a user would, by clicking preference rows and rows of
 * the wallpaper dialog, then follows each choice into whatever it starts. The lock switch leads to
 * ServiceOnOff, the built-in wallpaper to ViewPagerForWallpaper and the overlay, and the gallery
 * option to CropImage and back. Each test gets a freshly set-up Home and the app's own preferences
 * file, so assertions read the stored keys directly.
 */
package com.peltelix.fingerlock.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.Base64;
import android.view.Display;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peltelix.fingerlock.R;
import com.peltelix.fingerlock.Receiver.BrdCast;
import com.peltelix.fingerlock.Service.ServiceOnOff;
import com.peltelix.fingerlock.Service.UInterfaceService;
import com.peltelix.fingerlock.view.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    private Application app;
    private ActivityController<Home> controller;
    private Home home;
    private SharedPreferences prefs;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the preference list and its adapter already
        // exist when the tests click rows.
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
        // The name matches the file that Home, the services and the overlay use, so values written
        // by the screen are visible here and values seeded here are seen by the app.
        prefs = app.getSharedPreferences("thumb_lock_preference", Context.MODE_PRIVATE);
    }

    /** Clicks the preference's row in the settings list, as a user does. */
    public static void click(PreferenceActivity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Rows are matched by identity against findPreference. The index is a row position in the
        // root adapter, which is what the ListView shows, so category headers count as rows too. A
        // key with no row clicks nothing.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // performItemClick with a null view still reaches the list's item-click listener,
                // which is where the preference screen handles taps.
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * The indices used below are 0 for the built-in pager, 1 for the gallery and 2 for the default
     * colour. The dialog must close after any choice.
     */
    private void chooseWallpaper(int which) {
        click(home, "change_wallpaper");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Change Wallpaper", shadowOf(dialog).getTitle().toString());
        ((ListView) dialog.findViewById(R.id.listViewww)).performItemClick(null, which, which);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launcherOpensEveryPreferenceOnWhiteList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Home launched = Robolectric.buildActivity(Home.class, launch).setup().get();
        // The launcher intent is resolved from the manifest, so this fails if another activity is
        // marked as the launcher.
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        for (String key : new String[]{"screen_lock_enable", "is_missed_or_msg", "silent_vibrate_mode",
                "silent_vibrate_mode_2", "show_preview", "change_wallpaper"}) {
            assertNotNull(key, launched.findPreference(key));
        }
        // These are the default checkbox states right after the first setup.
        assertFalse(((CheckBoxPreference) launched.findPreference("screen_lock_enable")).isChecked());
        assertTrue(((CheckBoxPreference) launched.findPreference("is_missed_or_msg")).isChecked());
        assertEquals(Color.WHITE, ((ColorDrawable) launched.findViewById(android.R.id.list).getBackground()).getColor());
    }

    @Test
    public void lockSwitchStartsAndStopsServiceOnOff() {
        ShadowApplication shadowApp = shadowOf(app);
        click(home, "screen_lock_enable");
        // Robolectric only records start requests, so the test builds and creates ServiceOnOff
        // itself from the recorded intent.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ServiceOnOff.class.getName(), started.getComponent().getClassName());

        ServiceController<ServiceOnOff> service = Robolectric.buildService(ServiceOnOff.class, started).create();
        KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Creating ServiceOnOff disables the keyguard and registers exactly one BrdCast for screen
        // on and off; destroying it must undo both.
        assertFalse(shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled());
        assertEquals(1, screenReceivers(shadowApp));

        click(home, "screen_lock_enable");
        // The second click unchecks the switch and requests a stop. destroy is called by hand
        // because the request alone does not run onDestroy.
        assertEquals(ServiceOnOff.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, screenReceivers(shadowApp));
        assertTrue(shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled());
    }

    private static int screenReceivers(ShadowApplication shadowApp) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            // Only BrdCast receivers whose filter holds both screen actions are counted, so other
            // registered receivers leave the count unaffected.
            if (wrapper.broadcastReceiver instanceof BrdCast && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)
                    && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void announceOffClearsSilentAndVibrateKeys() {
        // After setup, the default for silent_vibrate_mode is stored as true, so the false read
        // afterwards proves the click changed it.
        assertTrue(prefs.getBoolean("silent_vibrate_mode", false));
        // Turning the announcement option off must clear both dependent keys and also untick their
        // checkboxes on screen.
        click(home, "is_missed_or_msg");
        assertFalse(prefs.getBoolean("silent_vibrate_mode", true));
        assertFalse(prefs.getBoolean("silent_vibrate_mode_2", true));
        assertFalse(((CheckBoxPreference) home.findPreference("silent_vibrate_mode")).isChecked());
        assertFalse(((CheckBoxPreference) home.findPreference("silent_vibrate_mode_2")).isChecked());
    }

    @Test
    public void defaultWallpaperDropsStoredImage() {
        // An image background is seeded first, to check that choosing the default both sets
        // bg_type 2 and deletes the stored image.
        prefs.edit().putInt("bg_type", 1).putString("image_data", "AAAA").commit();
        chooseWallpaper(2);
        assertEquals(2, prefs.getInt("bg_type", 0));
        assertFalse(prefs.contains("image_data"));
    }

    @Test
    public void builtInWallpaperIsStoredAndShownOnOverlay() {
        chooseWallpaper(0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewPagerForWallpaper.class.getName(), started.getComponent().getClassName());

        ViewPagerForWallpaper pager = Robolectric.buildActivity(ViewPagerForWallpaper.class, started).setup().get();
        // Idling lets the pending layout pass run; without it the pager's width would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        HorizontalScrollView pages = (HorizontalScrollView) pager.findViewById(R.id.wallpaper_pager);
        // Scrolling by exactly one page width gives 1080/1080 = 1 on a 1080-pixel display, for
        // example, so Set stores index 1.
        pages.scrollTo(pages.getWidth(), 0);
        pager.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(0, prefs.getInt("bg_type", -1));
        assertEquals(1, prefs.getInt("wallpaper", -1));
        assertTrue(pager.isFinishing());

        // The overlay reads bg_type 0 and index 1 in onCreate, so its background must come from
        // WALLPAPERS[1], which is wallpaper_2. Destroying it afterwards removes the view and
        // clears the static fields.
        ServiceController<UInterfaceService> overlay = Robolectric.buildService(UInterfaceService.class).create();
        assertEquals(R.drawable.wallpaper_2, shadowOf(UInterfaceService.rootView.getBackground()).getCreatedFromResId());
        overlay.destroy();
    }

    @Test
    public void galleryPictureIsCroppedTwoByThreeAndStored() throws Exception {
        // bg_type starts at 2 so that, after the cancelled crop, an unchanged value can be told
        // apart from an image background.
        prefs.edit().putInt("bg_type", 2).commit();
        chooseWallpaper(1);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 300x300 PNG in the cache directory stands in for the picture the gallery
            // would return.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // Home uses request code 3 for the crop screen; the same code is passed to
        // onActivityResult further down.
        assertEquals(3, crop.requestCode);
        CropImage cancelled = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Home is given the cancellation directly, and the stored background must stay as it was.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, prefs.getInt("bg_type", 0));

        // A second crop screen is built from the same intent, and Save overwrites the picture in
        // place, producing the 200x300 JPEG checked below.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropImage.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        String path = shadowOf(cropImage).getResultIntent().getStringExtra("image-path");
        assertEquals(crop.intent.getStringExtra("image-path"), path);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, saved);
        assertEquals("image/jpeg", saved.outMimeType);
        assertEquals(200, saved.outWidth);
        assertEquals(300, saved.outHeight);

        // The settings screen may be recreated (e.g. rotated) while the crop screen is open.
        home = controller.recreate().get();
        // The result is delivered to the recreated instance, so Home must handle it without
        // relying on fields set before recreation.
        home.onActivityResult(3, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
        // Home stores the image asynchronously, so the loop polls up to 100 times with 20 ms
        // sleeps, about 2 seconds in all. Idling the main looper each time lets posted work run.
        for (int i = 0; i < 100 && prefs.getInt("bg_type", 0) != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, prefs.getInt("bg_type", 0));
        byte[] jpeg = Base64.decode(prefs.getString("image_data", ""), Base64.DEFAULT);
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The centre of the 2:3 picture with the screen's aspect, at the screen's size.
        Display display = home.getWindowManager().getDefaultDisplay();
        assertEquals(display.getWidth(), stored.getWidth());
        // Height is allowed to differ by 2 pixels because scaling the crop to the screen's aspect
        // can round.
        assertEquals(display.getHeight(), stored.getHeight(), 2);
    }
}
