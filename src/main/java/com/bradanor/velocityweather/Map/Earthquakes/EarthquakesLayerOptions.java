/*
 * Holds the earthquake list for the earthquake map layer, with its z-index fixed at 998 so its
 * markers sit at that drawing level.
 */
package com.bradanor.velocityweather.Map.Earthquakes;

import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Map.LayerOptions;

import java.util.Collections;
import java.util.List;

public final class EarthquakesLayerOptions extends LayerOptions {

    public final List<Earthquake> earthquakes;

    public EarthquakesLayerOptions(@NonNull List<Earthquake> earthquakes) {
        zIndex(998);

        // Wraps the caller's list as a read-only view; a null list throws NullPointerException
        // here.
        this.earthquakes = Collections.unmodifiableList(earthquakes);
    }
}
