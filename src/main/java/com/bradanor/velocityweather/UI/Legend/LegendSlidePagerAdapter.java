/*
 * Holds name and legend pairs and turns each pair into a LegendPage view, which draws the legend's
 * colours as equal-width bands under its name. setLegends copies the list and notifies the pager.
 * Because getItemPosition returns POSITION_NONE, every page is rebuilt after each change.
 * getLegend and indexOf let callers find a legend by pager position or by name.
 */
package com.bradanor.velocityweather.UI.Legend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.velocityweather.Core.Products.Legend;

import java.util.ArrayList;
import java.util.List;

/**
 * One legend per page: its colours side by side over the page width, under its name.
 */
public class LegendSlidePagerAdapter extends PagerAdapter {
    private List<Pair<String, Legend>> legends = new ArrayList<>();

    public LegendSlidePagerAdapter() {
    }

    public void setLegends(List<Pair<String, Legend>> legends) {
        // The list is copied so that later edits to the caller's list do not reach the pager
        // without a notifyDataSetChanged.
        this.legends = new ArrayList<>(legends);
        notifyDataSetChanged();
    }

    Legend getLegend(int position) {
        // An out-of-range position, such as -1 from indexOf, yields null instead of throwing.
        return position >= 0 && position < legends.size() ? legends.get(position).second : null;
    }

    public int indexOf(String name) {
        for (int i = 0; i < legends.size(); i++)
            if (name.equals(legends.get(i).first))
                return i;
        // The first pair whose name matches wins; -1 means no legend has that name.
        return -1;
    }

    @Override
    public int getCount() {
        return legends.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return legends.get(position).first;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LegendPage page = new LegendPage(container.getContext(), legends.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page after
        // notifyDataSetChanged, so new legends appear even at unchanged positions.
        return POSITION_NONE;
    }

    static class LegendPage extends View {
        private final Pair<String, Legend> legend;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LegendPage(Context context, Pair<String, Legend> legend) {
            super(context);
            this.legend = legend;
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            List<Pair<Integer, String>> items = legend.second.items;
            // The bands start one and a half text heights down, leaving a strip at the top for the
            // name, whose baseline is one text height down.
            float top = paint.getTextSize() * 1.5f;
            // Example: a 300 px wide page with 5 items gives 60 px bands; Math.max prevents a
            // division by zero when the list is empty, and then nothing is drawn.
            float width = (float) getWidth() / Math.max(1, items.size());
            for (int i = 0; i < items.size(); i++) {
                paint.setColor(items.get(i).first);
                canvas.drawRect(i * width, top, (i + 1) * width, getHeight(), paint);
            }
            paint.setColor(Color.BLACK);
            // A legend without a name shows only its colour bands.
            if (legend.first != null)
                canvas.drawText(legend.first, 0, paint.getTextSize(), paint);
        }
    }
}
