package com.sybemex.forecastsdk.ui.maps;

import com.bradanor.velocityweather.Map.LayerOptions;

class MetarPinsLayerOptions extends LayerOptions
{

    /**
     *
     * Creates a configuration object for the Pins layer.
     *
     */
    public MetarPinsLayerOptions()
    {
        // High z-index keeps these pins above the layers beneath them.
        zIndex(1000.0f);
    }

}
