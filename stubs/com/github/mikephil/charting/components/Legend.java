// Stand-in for MPAndroidChart 3.0's Legend (not served). The PieChart stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}
