package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.bradanor.velocityweather.Core.Products.Legend;

import java.util.List;

/**
 * The legends over the map, one page each; paging can be switched off while a finger reads a
 * colour's value.
 */
public class LegendViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    /**
     * Tracked, so callers can tell a page swipe in progress apart from a finger reading a colour.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public LegendViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    public boolean isScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, the pager neither intercepts nor handles touches, so no swipe can
        // start.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * @param x a screen x
     * @return the colour of the current legend at x and its value, or null off the legend
     */
    public Pair<Integer, String> getColor(int x) {
        Legend legend = getAdapter() instanceof LegendSlidePagerAdapter ? ((LegendSlidePagerAdapter) getAdapter()).getLegend(getCurrentItem()) : null;
        // Null without a legend adapter, for an empty legend, or before layout, where a width of 0
        // would divide by zero.
        if (legend == null || legend.items.isEmpty() || getWidth() == 0)
            return null;
        int[] location = new int[2];
        // x is a screen coordinate, so the view's left edge on screen is subtracted.
        getLocationOnScreen(location);
        List<Pair<Integer, String>> items = legend.items;
        // Uses the same equal bands LegendPage draws. With width 300 and 10 items, x 45 px into
        // the view gives index 1.
        int index = (x - location[0]) * items.size() / getWidth();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
