/*
 * Makes a LinearLayout whose height always equals its measured width, giving square cells.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    
    public SquareLinearLayout(Context context) {
        super(context);
    }
    
    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SquareLinearLayout(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures normally first so the children get measured, then replaces the height with the
        // width; the children keep the heights from that first pass.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());        
    }
}
