package com.bradanor.velocityweather.Map;

/**
 * Options handed to a layer when it is added to a map; layers with a higher z-index draw above.
 */
public class LayerOptions {
    /**
     * This is 0 unless set, and a layer without options also reports 0.
     */
    private float zIndex;

    public LayerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
