package com.sybemex.forecastsdk.ui.forecast;

import java.util.ArrayList;

/**
 * Keeps the vertical scroll offset shared by all forecast pages, so a page swiped in shows the
 * same part as the one that was scrolled.
 */
public class BSScrollManager {

    private static volatile BSScrollManager instance = null;

    /**
     * Double-checked locking on a volatile field, so every thread gets the one instance.
     */
    public static BSScrollManager getInstance() {
        if (instance == null) {
            synchronized (BSScrollManager.class) {
                if (instance == null) {
                    instance = new BSScrollManager();
                }
            }
        }
        return instance;
    }

    private float scrollYOffset = 0;
    private final ArrayList<BSScrollListener> scrollListeners = new ArrayList<>();

    private BSScrollManager() {}

    public float getScrollYOffset() {
        return scrollYOffset;
    }

    /**
     * Stores the offset and tells every listener; listeners are iterated over a copy, so one may
     * remove itself during the callback.
     */
    public void setScrollYOffset(float newValue) {
        // Stored and reported even when the value has not changed.
        scrollYOffset = newValue;
        for (BSScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.scrollValueChanged(newValue);
        }
    }

    public void addScrollListener(BSScrollListener listener) {
        // Adding the same listener twice has no effect, so each is told once per change.
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(BSScrollListener listener) {
        // Removing a listener that is not registered does nothing.
        scrollListeners.remove(listener);
    }
}
