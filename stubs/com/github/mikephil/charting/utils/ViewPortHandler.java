// Stand-in for MPAndroidChart 3.0's ViewPortHandler (not served): handed to value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
