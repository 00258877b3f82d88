package com.peltelix.fingerlock.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltelix.fingerlock.Activity.ViewPagerForWallpaper;
import com.peltelix.fingerlock.R;

/**
 * The lock overlay: a full-screen view over every other window with the chosen background, the
 * notifications that MyAccessibilityService forwards, and a thumb area that unlocks on a long
 * press. IncomingCall hides and shows it around calls through the static fields.
 */
public class UInterfaceService extends Service {

    // Set by IncomingCall while a call is in progress, so that BrdCast does not start the overlay.
    public static boolean isActive;
    public static boolean serviceRunning;
    public static WindowManager windowManager;
    public static View rootView;
    public static WindowManager.LayoutParams layoutParams;
    private static TextToSpeech textToSpeech;
    private BroadcastReceiver notificationReceiver;

    // QUEUE_FLUSH drops whatever is still being spoken, so speak("") silences it.
    public static void speak(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static void hideSystemUi() {
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Runs once per started service, so a start while the overlay is shown adds no second one.
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        rootView = LayoutInflater.from(this).inflate(R.layout.lock_overlay, null);
        showBackground();
        rootView.findViewById(R.id.thumb).setOnLongClickListener(new UnlockLongClick());

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, layoutParams);
        hideSystemUi();
        serviceRunning = true;

        textToSpeech = new TextToSpeech(this, null);
        notificationReceiver = new NotificationReceiver();
        registerReceiver(notificationReceiver, new IntentFilter("com.mytest.accessibility.CATCH_NOTIFICATION"));
    }

    /**
     * bg_type 1 is the Base64 JPEG that Home stores already cropped to the screen's aspect; as a
     * background it fills the whole overlay. bg_type 0 is the built-in wallpaper chosen in
     * ViewPagerForWallpaper. Anything else keeps the layout's plain colour.
     */
    private void showBackground() {
        SharedPreferences preferences = getSharedPreferences("thumb_lock_preference", Context.MODE_MULTI_PROCESS);
        int bgType = preferences.getInt("bg_type", 2);
        if (bgType == 1) {
            byte[] jpeg = Base64.decode(preferences.getString("image_data", ""), Base64.DEFAULT);
            rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
        } else if (bgType == 0) {
            rootView.setBackgroundResource(ViewPagerForWallpaper.WALLPAPERS[preferences.getInt("wallpaper", 0)]);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notificationReceiver);
        windowManager.removeView(rootView);
        rootView = null;
        serviceRunning = false;
        textToSpeech.shutdown();
        super.onDestroy();
    }

    class UnlockLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            stopSelf();
            return true;
        }
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView lines = (TextView) rootView.findViewById(R.id.notification_lines);
            lines.append(intent.getStringExtra("extra_time") + "  " + intent.getStringExtra("extra_package")
                    + ": " + intent.getStringExtra("extra_message") + "\n");
        }
    }
}
