/*
 * Lays out one ImageView per entry of WALLPAPERS in a horizontal strip, each sized to the display
 * width, so that the pager's scroll offset maps directly to a page index. The Set button converts
 * that offset into an index, saves it to the shared preferences, and closes the activity;
 * UInterfaceService later reads the same key to choose its background.
 */
package com.peltelix.fingerlock.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltelix.fingerlock.R;

/**
 * Pages sideways through the built-in wallpapers, one screen wide each. Set stores the page in view
 * as the overlay's background (bg_type 0, its position under wallpaper) and finishes.
 */
public class ViewPagerForWallpaper extends Activity {

    /**
     * UInterfaceService looks up the stored "wallpaper" index in this same array, so reordering or
     * removing entries changes which picture an index that is already saved refers to.
     */
    public static final int[] WALLPAPERS = {R.drawable.wallpaper_1, R.drawable.wallpaper_2, R.drawable.wallpaper_3};

    private HorizontalScrollView pager;
    private int pageWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_for_wallpaper);

        pager = (HorizontalScrollView) findViewById(R.id.wallpaper_pager);
        LinearLayout pages = (LinearLayout) findViewById(R.id.wallpaper_pages);
        // Every page is exactly this many pixels wide, which is what lets scrollX divided by
        // pageWidth count pages; the pager is assumed to span the full display width.
        pageWidth = getResources().getDisplayMetrics().widthPixels;
        for (int wallpaper : WALLPAPERS) {
            ImageView page = new ImageView(this);
            page.setImageResource(wallpaper);
            page.setScaleType(ImageView.ScaleType.FIT_XY);
            pages.addView(page, new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        findViewById(R.id.set_wallpaper).setOnClickListener(new SetWallpaperClick());
    }

    class SetWallpaperClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The page that covers most of the pager.
            int position = Math.round((float) pager.getScrollX() / pageWidth);
            // The index is rounded, not truncated: with 1080-pixel pages, a scrollX of 1000 gives
            // 0.93, which rounds to page 1. commit writes synchronously, so the value is stored
            // before finish closes the activity.
            getSharedPreferences("thumb_lock_preference", MODE_PRIVATE).edit()
                    .putInt("bg_type", 0).putInt("wallpaper", position).commit();
            finish();
        }
    }
}
