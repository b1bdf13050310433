/*
 * Builds a white, horizontal bubble entirely in code, with an image on the left and, beside it, a
 * black title stacked over a dark-grey subtitle. setContent fills all three and sets the click
 * action for the whole bubble.
 */
package com.bradanor.velocityweather.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bubble over the map with an image, a title and a subtitle, for the selected map item.
 */
public class CalloutView extends LinearLayout {
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;

    public CalloutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical centring lines up the image with the middle of the two text lines, whatever
        // their heights.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        imageView = new ImageView(context);
        addView(imageView);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.DKGRAY);
        texts.addView(titleView);
        texts.addView(subtitleView);
        addView(texts);
    }

    public void setContent(String title, String subtitle, Bitmap image, OnClickListener onClickListener) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        imageView.setImageBitmap(image);
        // A null image hides the image view with GONE rather than INVISIBLE, so the texts move
        // left instead of leaving a blank gap.
        imageView.setVisibility(image != null ? VISIBLE : GONE);
        setOnClickListener(onClickListener);
    }
}
