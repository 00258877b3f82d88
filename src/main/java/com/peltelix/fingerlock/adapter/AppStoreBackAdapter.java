/*
 * List adapter that shows a title and a logo for each position in names. Rows are inflated from
 * list_appstore_back and reused through a ViewHolder kept in the view's tag. getCount follows
 * names.size(), while getView reads titles and imageUrls at the same position, so all three lists
 * must line up. getItem and getItemId return the position.
 */
package com.peltelix.fingerlock.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.e_2;
import com.peltelix.fingerlock.R;

import java.util.ArrayList;

public class AppStoreBackAdapter extends BaseAdapter{
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> imageUrls = new ArrayList<String>();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    private Activity activity;
    private static LayoutInflater inflater = null;
    SparseBooleanArray selectedItems;
    int screenWidth;

    public AppStoreBackAdapter(Activity activity, ArrayList<String> names,
                           ArrayList<String> imageUrls, ArrayList<String> titles) {
        this.activity = activity;
        // Assignment keeps the caller's lists by reference, so later changes to them affect what
        // getCount and getView return.
        this.names = names;
        this.titles = titles;
        this.imageUrls = imageUrls;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectedItems = new SparseBooleanArray(this.names.size());

    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        screenWidth = displaymetrics.widthPixels;

        final ViewHolder holder;
        if (convertView == null) {
            vi = LayoutInflater.from(activity).inflate(
                    R.layout.list_appstore_back, parent, false);
            holder = new ViewHolder();

            holder.logo = (ImageView) vi.findViewById(R.id.imglogo);
            holder.name = (TextView) vi.findViewById(R.id.txtname);
            // Storing the holder as the tag lets a recycled row reach its logo and name views
            // without another findViewById.
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Text is taken from titles, not names. An index past the end of titles throws even when
        // names is longer.
        holder.name.setText(titles.get(position));

        e_2.a(activity).a(imageUrls.get(position)).a()
                .a(R.mipmap.ic_launcher).c().a(holder.logo);

        System.gc();
        return vi;
    }
}
