// Stand-in for MPAndroidChart 3.0's PieEntry (not served): one slice's value.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value) {
        super(value);
    }
}
