package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The bubble over the legend that shows the value of the colour under the finger.
 */
public class LegendInfoLayout extends TextView {

    public LegendInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * A null colour leaves the previous background and text colour as they were.
     */
    public void setParams(String value, Integer color) {
        setText(value);
        if (color != null) {
            setBackgroundColor(color);
            // Dark text on light colours, light text on dark ones.
            boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
            setTextColor(light ? Color.BLACK : Color.WHITE);
        }
    }
}
