/*
 * Holds one static helper that sets a ListView's layout height so every row fits without the list
 * scrolling.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

//Sizes a ListView to the total height of all of its items
class Utility {
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter there is nothing to measure, so the height is left unchanged.
        if (listAdapter == null) {
            return;
        }

        // Rows are measured no wider than the list's current width and with unbounded height, so
        // each row reports its full natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A fresh row view is made for each position because no convert view is passed.
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider is added between each pair of rows: three 40 px rows with 1 px dividers give
        // 122 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }


}
