// Stand-in for MPAndroidChart 3.0's PieData (not served): a pie's data set and the formatter of its
// value labels. Also draws the slices for the PieChart stand-in.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.formatter.IValueFormatter;

public class PieData {
    private final PieDataSet dataSet;
    private IValueFormatter valueFormatter;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Draws each slice clockwise from the top, its sweep in proportion to its value, and its label. */
    public void draw(Canvas canvas, RectF oval, Paint paint) {
        float total = 0;
        for (PieEntry e : dataSet.entries)
            total += e.getY();
        if (total <= 0)
            return;
        float angle = -90;
        for (int i = 0; i < dataSet.entries.size(); i++) {
            PieEntry e = dataSet.entries.get(i);
            float sweep = 360f * e.getY() / total;
            paint.setColor(dataSet.colors.get(i % dataSet.colors.size()));
            if (sweep > dataSet.sliceSpace)
                canvas.drawArc(oval, angle + dataSet.sliceSpace / 2, sweep - dataSet.sliceSpace, true, paint);
            // Needs a formatter set, unlike MPAndroidChart's default one.
            String label = valueFormatter.getFormattedValue(e.getY(), e, 0, null);
            if (label != null && !label.isEmpty()) {
                double mid = Math.toRadians(angle + sweep / 2);
                float r = oval.width() / 3;
                paint.setColor(0xffffffff);
                canvas.drawText(label, oval.centerX() + (float) (r * Math.cos(mid)),
                        oval.centerY() + (float) (r * Math.sin(mid)), paint);
            }
            angle += sweep;
        }
    }
}
