/*
 * Shows a settings screen stored in the "thumb_lock_preference" file, starts or stops lock-related
 * services as preferences change, and lets the user pick a lock-screen wallpaper. The gallery
 * choice in the wallpaper dialog starts a pick (request 1), whose result is copied into
 * tempPhotoFile. A crop activity then runs on that file (request 3), and its result is decoded at
 * reduced size and center-cropped to the screen's aspect ratio. ImageSaveTask then stores the
 * image as Base64 JPEG under "image_data" and sets "bg_type" to 1. tempPhotoFile, progressDialog
 * and the screen size are shared across these steps, and tempPhotoFile survives activity
 * recreation through the saved instance state. An interstitial ad is loaded at creation and may be
 * shown when the lock is switched on.
 */
package com.peltelix.fingerlock.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.peltelix.fingerlock.R;
import com.peltelix.fingerlock.Service.ServiceOnOff;
import com.peltelix.fingerlock.Service.UInterfaceService;
import com.peltelix.fingerlock.view.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Home extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Hold the last preference key and store reported to onSharedPreferenceChanged; being static,
     * they stay readable from other code after this activity is gone.
     */
    public static String changedKey;
    public static SharedPreferences changedPreferences;
    /**
     * Shown when a cropped image starts decoding and dismissed by ImageSaveTask once the image has
     * been stored.
     */
    private ProgressDialog progressDialog;
    private InterstitialAd interstitialAd;
    /**
     * Set from the default display in onCreate; used as the target size for both downsampling and
     * the center crop, so they must be set before any image result arrives.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set when the gallery choice is made, written by the request-1 result, and read by the crop
     * launch and the request-3 result.
     */
    private File tempPhotoFile;

    /**
     * Returns the largest power of two that still leaves both halved dimensions above the request.
     * Example with a 720x1280 screen and a 3000x4000 image: the halves are 1500 and 2000,
     * 2000>1280 and 1500>720 give 2, then 1000>1280 fails, so the result is 2 and the decode is
     * 1500x2000.
     */
    private static final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already no larger than the request in both dimensions keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * sourceRect has the screen's aspect ratio, and destRect, sized from sourceRect, fits it to the
     * screen. The output bitmap is exactly destRect's size.
     */
    private Bitmap centerCropBitmap(Bitmap bitmap) {

        Rect sourceRect = getSourceRect(
                bitmap.getWidth(),
                bitmap.getHeight(),
                screenWidth,
                screenHeight);

        Rect destRect = getDestRect(
                sourceRect.width(),
                sourceRect.height(),
                screenWidth,
                screenHeight);

        Bitmap outputBitmap = Bitmap.createBitmap(
                destRect.width(),
                destRect.height(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        // Filtering smooths the image when the source region is scaled to a different size.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Scales the chosen source region into destRect, which covers the whole output bitmap.
        canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

        return outputBitmap;
    }

    private final Bitmap decodeSampledBitmap(String pathName, Context context) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight; no pixels are allocated and it
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);

        // Must be reset, or the second decode would also return only the bounds.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pathName, options);


    }

    // Centered part of the bitmap that has the screen's aspect ratio
    public static Rect getSourceRect(int width, int height, int screenWidth, int screenHeight) {
        // Example with a 1500x2000 bitmap on a 720x1280 screen: screenRatio 0.5625 is below
        // bitmapRatio 0.75, so the width is trimmed to 0.5625*2000=1125, left=(1500-1125)/2=187,
        // giving Rect(187,0,1312,2000).
        Rect r;
        float screenRatio = (float) screenWidth / screenHeight;
        float bitmapRatio = (float) width / height;
        // A wider bitmap keeps its full height and loses columns on both sides; otherwise it keeps
        // its full width and loses rows at top and bottom.
        if (bitmapRatio > screenRatio) {
            int left = (width - (int) (screenRatio * height)) / 2;
            int right = left + (int) (screenRatio * height);
            r = new Rect(left, 0, right, height);
        } else {
            int top = (height - (int) (width / screenRatio)) / 2;
            int bottom = top + (int) (width / screenRatio);
            r = new Rect(0, top, width, bottom);
        }
        return r;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * close them.
     */
    public static final void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    // Target size that keeps the bitmap's aspect ratio and fits the screen
    private final Rect getDestRect(int width, int height, int screenWidth,
                                   int screenHeight) {
        // Continuing the 1125x2000 example on a 720x1280 screen, both ratios are 0.5625, so the
        // else branch gives (int)(1280*0.5625)=720 by 1280. Casts truncate, so one side can come
        // out a pixel short of the screen.
        Rect r;
        float bitmapRatio = (float) width / height;
        float screenRatio = (float) screenWidth / screenHeight;
        // A bitmap wider than the screen fills the screen width; otherwise it fills the screen
        // height.
        if (bitmapRatio > screenRatio) {
            r = new Rect(0, 0, screenWidth, (int) (screenWidth / bitmapRatio));
        } else {
            r = new Rect(0, 0, (int) (screenHeight * bitmapRatio),
                    screenHeight);
        }
        return r;

    }





    /**
     * The ad unit id comes from a string resource; the override c requests a new ad so a fresh one
     * is pending after each cycle, while a and b do nothing.
     */
    private InterstitialAd createInterstitialAd() {

        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void c() {
                loadInterstitialAd();
            }

            @Override
            public void a() {

            }

            @Override
            public void b() {

            }
        });
        return interstitialAd;

    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Calls b only when an ad object exists and its a call returns true.
     */
    private void showInterstitialIfReady() {
        if (interstitialAd != null && interstitialAd.a()) {
            interstitialAd.b();
        }
    }

    private void showWallpaperDialog() {

        // The order of these three entries must match the positions 0, 1 and 2 handled in
        // WallpaperItemClick.onItemClick.
        String[] values = new String[3];
        values[0] = "Wallpaper";
        values[1] = "Gallery";
        values[2] = "Default";

        WallpaperChoiceAdapter adapter = new WallpaperChoiceAdapter(Home.this, android.R.layout.simple_list_item_single_choice, values);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.delete_it_after, null, false);

        if (view != null) {

            ListView wallpaperList = (ListView) view.findViewById(R.id.listViewww);

            Dialog wallpaperDialog = new Dialog(Home.this, android.R.style.Theme_Dialog);

            wallpaperDialog.setTitle("Change Wallpaper");
            if (wallpaperList != null) {
                wallpaperList.setAdapter(adapter);
                Window window = wallpaperDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                WindowManager.LayoutParams params = window.getAttributes();
                // Dims the activity behind the dialog to 80 percent; with touch-outside cancelling
                // off, the dialog closes only through a list choice or back.
                params.dimAmount = 0.8f;
                window.setAttributes(params);
                wallpaperDialog.setCanceledOnTouchOutside(false);
                wallpaperDialog.setContentView(view);
                wallpaperDialog.show();
            }

            wallpaperList.setOnItemClickListener(new WallpaperItemClick(wallpaperDialog));
        }
    }


    private void startCropActivity() {

        Intent intent = new Intent(this, CropImage.class);

        // The crop activity reads the image from this path, and the request code 3 routes its
        // result to the decode-and-save branch of onActivityResult.
        intent.putExtra("image-path", tempPhotoFile.getPath());

        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 3);
    }

    public void startOverlayService() {

        // On M and later the service is started only if overlays are already allowed; when they
        // are not, the settings screen is opened and the method returns without starting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
                return;
            }
        } else {

            Intent intent = new Intent(Home.this, UInterfaceService.class);
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK, such as a cancelled pick or crop, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    try {
                        // Any failure here, including a missing data intent or unreadable content,
                        // lands in the catch and shows a toast instead of cropping.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        startCropActivity();
                    } catch (Exception e) {
                        Toast.makeText(this, "Could not load the image", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case 3: {
                    // The returned path is only checked for null; the image actually decoded is
                    // the one at tempPhotoFile.
                    String path = data.getStringExtra("image-path");
                    if (path == null) {
                        return;
                    }
                    Bitmap bitmap = decodeSampledBitmap(tempPhotoFile.getPath(), getApplicationContext());
                    progressDialog = ProgressDialog.show(Home.this, "Please wait", "Loading Image... ");
                    // The crop runs on the main thread; only the JPEG compression and preference
                    // write move to the background task.
                    Bitmap centeredBitmap = centerCropBitmap(bitmap);
                    new ImageSaveTask().execute(centeredBitmap);
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports RESULT_OK to the caller that started this screen before closing it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the temp file so the gallery and crop results can still find it after
            // recreation.
            tempPhotoFile = (File) savedInstanceState.getSerializable("temp_photo_file");
        }

        // Must come before addPreferencesFromResource so the loaded preferences read and write
        // this named file, which is also the store the listener below watches.
        getPreferenceManager().setSharedPreferencesName("thumb_lock_preference");
        addPreferencesFromResource(R.xml.prefs);

        findViewById(android.R.id.list).setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        findPreference("show_preview").setOnPreferenceClickListener(new PreviewPreferenceClick());
        findPreference("change_wallpaper").setOnPreferenceClickListener(new WallpaperPreferenceClick());

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        // Captured once here; later rotation does not update them while this instance lives.
        screenHeight = display.getHeight();

        interstitialAd = createInterstitialAd();
        // Requests the first ad so one may be ready by the time the lock is switched on.
        loadInterstitialAd();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The gallery and crop results may return to a recreated activity.
        outState.putSerializable("temp_photo_file", tempPhotoFile);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        changedKey = key;
        changedPreferences = sharedPreferences;

        // Switching the lock on starts ServiceOnOff and shows an ad if one is ready; switching it
        // off stops that service.
        if (key.equalsIgnoreCase("screen_lock_enable")) {
            if (sharedPreferences.getBoolean(key, false)) {
                Intent intent = new Intent(getApplicationContext(), ServiceOnOff.class);
                startService(intent);
                showInterstitialIfReady();
            } else {
                Intent intent = new Intent(getApplicationContext(), ServiceOnOff.class);
                stopService(intent);
            }
        } else if (key.equalsIgnoreCase("is_missed_or_msg")) {
            // Turning this option off also clears both dependent flags and unticks their
            // checkboxes so the screen matches the stored values.
            if (!sharedPreferences.getBoolean(key, false)) {
                sharedPreferences.edit().putBoolean("silent_vibrate_mode", false).commit();
                sharedPreferences.edit().putBoolean("silent_vibrate_mode_2", false).commit();

                PreferenceScreen preferenceScreen = getPreferenceScreen();
                CheckBoxPreference checkBoxVibrate = (CheckBoxPreference) preferenceScreen.findPreference("silent_vibrate_mode_2");
                CheckBoxPreference checkVolume = (CheckBoxPreference) preferenceScreen.findPreference("silent_vibrate_mode");
                checkVolume.setChecked(false);
                checkBoxVibrate.setChecked(false);
            }
        }
    }

    class PreviewPreferenceClick implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // On M and later this only opens the overlay permission screen when overlays are not
            // allowed, and the next line then starts nothing. Below M it starts the same service
            // that the next line starts again.
            startOverlayService();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(Home.this)) {
                startService(new Intent(Home.this, UInterfaceService.class));
            }
            // Returning true marks the click as handled.
            return true;
        }
    }

    class WallpaperItemClick implements AdapterView.OnItemClickListener {

        private final Dialog dialog;

        WallpaperItemClick(Dialog wallpaperDialog) {
            this.dialog = wallpaperDialog;
        }

        private void pickImageFromGallery() {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
            switch (which) {
                case 0: {
                    Intent intent = new Intent(getApplicationContext(), ViewPagerForWallpaper.class);
                    startActivity(intent);
                    break;
                }
                case 1: {
                    // The temp file goes on external storage when it is mounted, otherwise in the
                    // app's private files directory.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
                    } else {
                        tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
                    }
                    pickImageFromGallery();
                    break;
                }
                case 2: {
                    // The default choice records bg_type 2 and drops any stored image, so no old
                    // wallpaper data remains.
                    getPreferenceManager().getSharedPreferences().edit().putInt("bg_type", 2).commit();
                    getPreferenceManager().getSharedPreferences().edit().remove("image_data").commit();
                    break;
                }
            }
            // Runs for every choice, so the dialog closes whichever entry is tapped.
            dialog.dismiss();
        }
    }


    class WallpaperChoiceAdapter extends ArrayAdapter<String> {
        WallpaperChoiceAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Forces white rows with black text whatever the dialog theme; the row layout must contain
         * android.R.id.text1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            v.setBackgroundColor(Color.WHITE);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            tv.setTextColor(Color.BLACK);

            return v;
        }
    }

    class WallpaperPreferenceClick implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            showWallpaperDialog();
            return true;
        }
    }

    /**
     * Compression and the preference write run on a background thread, while the completion step
     * runs on the main thread, where the progress dialog can be dismissed.
     */
    private class ImageSaveTask extends AsyncTask<Bitmap, Void, Bitmap> {
        protected Bitmap saveBitmapToPrefs(Bitmap... params) {
            Bitmap image = params[0];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Example: quality 85 on a 720x1280 crop gives a JPEG that is then Base64-encoded with
            // line breaks, as Base64.DEFAULT adds them.
            image.compress(Bitmap.CompressFormat.JPEG, 85, baos);

            getPreferenceManager().getSharedPreferences().edit().putString("image_data", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)).commit();

            return null;
        }

        protected void onSaveComplete(Bitmap unused) {
            super.onPostExecute(unused);
            // bg_type becomes 1 only after image_data has been committed, so a reader that sees 1
            // also finds the image.
            getPreferenceManager().getSharedPreferences().edit().putInt("bg_type", 1).commit();
            progressDialog.dismiss();
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return saveBitmapToPrefs(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onSaveComplete(bitmap);
        }
    }

}
