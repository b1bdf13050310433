package com.bradanor.velocityweather.Map.TileProductLayer;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link TileProductLayer}: the product, its image scale, the time step between its
 * instances in minutes, and whether it animates.
 */
public class TileProductLayerOptions extends LayerOptions {
    public final String code;
    public final String config;
    public final float scale;
    public final float timestep;
    public final boolean animated;
    /**
     * When null, the layer shows the product code as its name.
     */
    public String name;
    /** Number of instances asked for. */
    public int instancesLimit = 20;
    /** Oldest instance age in hours; 0 for any age. */
    public int maxAge;

    public TileProductLayerOptions(String code, String config, float scale, float timestep, boolean animated) {
        this.code = code;
        this.config = config;
        this.scale = scale;
        // The time step between instances, in minutes.
        this.timestep = timestep;
        this.animated = animated;
    }
}
