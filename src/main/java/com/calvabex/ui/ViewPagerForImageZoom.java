package com.calvabex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for pages holding zoomable images. Pinch-zooming inside a page can make ViewPager's
 * touch interception throw IllegalArgumentException (pointer index out of range); the event is
 * then left to the page instead of crashing.
 */
public class ViewPagerForImageZoom extends ViewPager {

    public ViewPagerForImageZoom(Context context) {
        super(context);
    }

    public ViewPagerForImageZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves the event to the page, so the pinch goes on and the pager
            // just does not start a swipe for it.
            return false;
        }
    }
}
