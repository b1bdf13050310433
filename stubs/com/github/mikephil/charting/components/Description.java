// Stand-in for MPAndroidChart 3.0's Description (not served). The PieChart stand-in draws no
// description.
package com.github.mikephil.charting.components;

public class Description {
    public void setText(String text) {
    }
}
