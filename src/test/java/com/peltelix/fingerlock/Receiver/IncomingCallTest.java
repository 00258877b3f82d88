/*
 * Drives IncomingCall with phone-state broadcasts and checks what gets spoken and how the
 * overlay's visibility and UInterfaceService.isActive change. Before each test, a fake contacts
 * provider is registered and the overlay service is created, so rootView and its TextToSpeech
 * exist. Each call to ring sets the call state, clears the last spoken text, sends the broadcast,
 * and returns what was spoken, or null when nothing was.
 */
package com.peltelix.fingerlock.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;

import com.peltelix.fingerlock.Service.UInterfaceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("thumb_lock_preference", Context.MODE_PRIVATE);
    private ServiceController<UInterfaceService> overlay;

    /** The phone's contacts: one contact, Anna, at 5551234. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Phone-lookup URIs end in the number being looked up.
            if (uri.getLastPathSegment().equals("5551234")) {
                cursor.addRow(new Object[]{"Anna"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void showOverlay() {
        // Registering under the contacts authority routes IncomingCall's lookups to the Contacts
        // class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        UInterfaceService.isActive = false;
        overlay = Robolectric.buildService(UInterfaceService.class).create();
    }

    @After
    public void endCall() {
        UInterfaceService.isActive = false;
    }

    private String ring(int state, String number) {
        // The broadcast carries only the number, so the call state comes from the shadowed
        // TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        // The latest instance is the one the overlay created in onCreate; clearing it first lets a
        // null result mean that nothing was spoken for this broadcast.
        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(textToSpeech).clearLastSpokenText();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(textToSpeech).getLastSpokenText();
    }

    @Test
    public void ringingHidesOverlayAndAnnouncesCallerAsSet() {
        assertEquals("A call is coming from Anna. please pick up the call", ring(TelephonyManager.CALL_STATE_RINGING, "5551234"));
        assertEquals(View.INVISIBLE, UInterfaceService.rootView.getVisibility());
        assertTrue(UInterfaceService.isActive);
        // An unknown number is read as digit groups: 5559876543 becomes "555 987 654 3", in threes
        // from the left.
        assertEquals("A call is coming from 555 987 654 3. please pick up the call",
                ring(TelephonyManager.CALL_STATE_RINGING, "5559876543"));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        prefs.edit().putBoolean("silent_vibrate_mode", false).commit();
        // With the ringer silenced and silent_vibrate_mode off, no announcement is made; the next
        // step shows that turning the key on brings it back.
        assertNull(ring(TelephonyManager.CALL_STATE_RINGING, "5551234"));
        prefs.edit().putBoolean("silent_vibrate_mode", true).commit();
        assertEquals("A call is coming from Anna. please pick up the call", ring(TelephonyManager.CALL_STATE_RINGING, "5551234"));
        UInterfaceService.rootView.setVisibility(View.VISIBLE);
        // With no number, nothing is spoken, but the overlay is still hidden; it was made visible
        // just before to prove this.
        assertNull(ring(TelephonyManager.CALL_STATE_RINGING, null));
        assertEquals(View.INVISIBLE, UInterfaceService.rootView.getVisibility());

        prefs.edit().putBoolean("is_missed_or_msg", false).commit();
        UInterfaceService.rootView.setVisibility(View.VISIBLE);
        // With is_missed_or_msg off, an answered call is not announced, yet the overlay still
        // hides.
        assertNull(ring(TelephonyManager.CALL_STATE_OFFHOOK, "5551234"));
        assertEquals(View.INVISIBLE, UInterfaceService.rootView.getVisibility());
        overlay.destroy();
    }

    @Test
    public void idleShowsOverlayAgainAndOutgoingCallStopsIt() {
        ring(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // Going idle after ringing speaks the empty string, shows the overlay again, clears
        // isActive and requests the overlay service once more.
        assertEquals("", ring(TelephonyManager.CALL_STATE_IDLE, null));
        assertEquals(View.VISIBLE, UInterfaceService.rootView.getVisibility());
        assertFalse(UInterfaceService.isActive);
        assertEquals(UInterfaceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // An outgoing call marks a call in progress and stops the overlay service, instead of just
        // hiding it.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UInterfaceService.isActive);
        assertEquals(UInterfaceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        overlay.destroy();
        // onDestroy clears the static rootView, so stale views are not reached after the overlay
        // ends.
        assertNull(UInterfaceService.rootView);
    }
}
