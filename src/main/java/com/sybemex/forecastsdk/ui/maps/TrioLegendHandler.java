/*
 * Clears a LinearLayout and fills it with three equal-width columns, for rain, mixed and snow.
 * Each column has a colour bar above a white, shadowed label. The constructor keeps a reference to
 * each bar, and the three setters paint the matching bar with a left-to-right gradient of the
 * given colours.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills the map's precipitation-type legend: one labelled colour bar each for rain, mixed and
 * snow, in that order. The layout's previous content is replaced.
 */
public class TrioLegendHandler {

    private final View rainBar;
    private final View mixedBar;
    private final View snowBar;

    /**
     * Any views already in the layout are removed, and its orientation is forced to horizontal.
     */
    public TrioLegendHandler(LinearLayout layout) {
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        rainBar = addLegend(layout, "Rain");
        mixedBar = addLegend(layout, "Mixed");
        snowBar = addLegend(layout, "Snow");
    }

    public void setRainColors(int[] colors) {
        setColors(rainBar, colors);
    }

    public void setMixedColors(int[] colors) {
        setColors(mixedBar, colors);
    }

    public void setSnowColors(int[] colors) {
        setColors(snowBar, colors);
    }

    /**
     * Sizes are given in dp and converted with the screen density. At density 2 the side padding
     * is 8 px and the bar is 20 px tall. A width of 0 with weight 1 splits the row equally among
     * the three columns.
     */
    private View addLegend(LinearLayout layout, String name) {
        float density = layout.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(layout.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        View bar = new View(layout.getContext());
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (10 * density)));
        TextView label = new TextView(layout.getContext());
        label.setText(name);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(2, 1, 1, Color.BLACK);
        column.addView(label);
        layout.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return bar;
    }

    /**
     * Shows the colours left (light) to right (heavy) as one gradient.
     */
    private static void setColors(View bar, int[] colors) {
        // A null or empty array clears the bar's background.
        if (colors == null || colors.length == 0) {
            bar.setBackground(null);
            return;
        }
        // A single colour is repeated so the gradient has two stops, which draws a solid bar.
        int[] gradient = colors.length > 1 ? colors : new int[] {colors[0], colors[0]};
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradient));
    }
}
