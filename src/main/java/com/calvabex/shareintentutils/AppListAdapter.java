package com.calvabex.shareintentutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of share target apps: one row per app with its icon (once loaded) and its label.
 */
public class AppListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<App> mApps = new ArrayList<>();
    private Map<String, Drawable> mIcons = new HashMap<>();

    public AppListAdapter(Context context) {
        mContext = context;
    }

    public void setListItems(List<App> apps) {
        // Null becomes an empty list, so getCount never meets null.
        mApps = apps != null ? apps : new ArrayList<App>();
    }

    /**
     * Icons by package name; called from a background thread, shown on the next notifyDataSetChanged().
     */
    public void setIcons(Map<String, Drawable> icons) {
        // The map is stored as given, not copied; null is allowed and just shows no icons.
        mIcons = icons;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public App getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is a single text view with the icon on its left.
        TextView row = (TextView) convertView;
        // A recycled row keeps its padding and colour, so these are set only for a new row.
        if (row == null) {
            // 8 dp in pixels, e.g. 16 px at density 2.0.
            int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            row = new TextView(mContext);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            row.setTextColor(Color.BLACK);
        }
        App app = getItem(position);
        row.setText(app.getTitle());
        Drawable icon = mIcons != null ? mIcons.get(app.getPackageName()) : null;
        if (icon != null) {
            // The icon is drawn 32 dp square, e.g. 96 px at density 3.0; setCompoundDrawables
            // draws it only with bounds set.
            int size = (int) (32 * mContext.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
        }
        // A null icon also clears the one a recycled row still shows.
        row.setCompoundDrawables(icon, null, null, null);
        return row;
    }
}
