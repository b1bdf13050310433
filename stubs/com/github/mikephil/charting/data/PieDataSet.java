// Stand-in for MPAndroidChart 3.0's PieDataSet (not served): the slices, their colours (used in turn)
// and the gap between slices.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    final List<PieEntry> entries;
    final List<Integer> colors = new ArrayList<>();
    float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setSliceSpace(float degrees) {
        // Taken as degrees; MPAndroidChart takes dp.
        sliceSpace = degrees;
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }
}
