/*
 * Checks that both app-list adapters build a row that shows the title and, at first, the launcher
 * icon as a placeholder, then the image loaded from the icon URL. Each icon is a 12 by 12 solid
 * blue PNG written to the activity's cache directory. The test polls the main looper until the
 * placeholder is replaced, then checks the loaded bitmap's size and colour.
 */
package com.peltelix.fingerlock.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelix.fingerlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStoreAdaptersTest {

    /**
     * Wraps one value in a mutable list, the form in which the adapter constructors take their
     * data.
     */
    private static ArrayList<String> list(String value) {
        return new ArrayList<String>(Arrays.asList(value));
    }

    /**
     * PNG is lossless, so the loaded pixel can be compared with Color.BLUE exactly; the file URI
     * string is what the adapters get as the icon URL.
     */
    private static String icon(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    @Test
    public void bothAdaptersBindTitleAndIconFromUrlAfterPlaceholder() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BaseAdapter[] adapters = {
                new AppStoreAdapter(activity, list("chess"), list(icon(activity, "front.png")), list("Chess")),
                new AppStoreBackAdapter(activity, list("chess"), list(icon(activity, "back.png")), list("Chess"))};
        for (BaseAdapter adapter : adapters) {
            // A null convertView makes the adapter inflate a fresh row instead of reusing one.
            View row = adapter.getView(0, null, new ListView(activity));
            assertEquals("Chess", ((TextView) row.findViewById(R.id.txtname)).getText().toString());
            ImageView logo = (ImageView) row.findViewById(R.id.imglogo);
            assertEquals(R.mipmap.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());

            Drawable loaded = logo.getDrawable();
            // Up to 200 rounds of 50 ms looper time plus a 20 ms real sleep, about 4 seconds of
            // wall time, let the loader finish on its own thread and post the result to the main
            // thread. The loop stops as soon as the drawable no longer comes from the launcher
            // resource.
            for (int i = 0; i < 200 && shadowOf(loaded).getCreatedFromResId() == R.mipmap.ic_launcher; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
                loaded = logo.getDrawable();
            }
            // If the wait runs out, the placeholder is still shown and the size and colour checks
            // fail.
            Bitmap bitmap = ((BitmapDrawable) loaded).getBitmap();
            assertEquals(12, bitmap.getWidth());
            assertEquals(Color.BLUE, bitmap.getPixel(6, 6));
        }
    }
}
