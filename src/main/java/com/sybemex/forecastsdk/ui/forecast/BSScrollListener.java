package com.sybemex.forecastsdk.ui.forecast;

/**
 * Told by BSScrollManager when the shared vertical scroll offset of the forecast pages changes.
 */
public interface BSScrollListener {

    /**
     * newValue is the offset just stored; getScrollYOffset returns the same.
     */
    public void scrollValueChanged(float newValue);
}
