package com.bradanor.velocityweather.Map;

/**
 * Thrown when a layer asks for the map while it is not on a ready map.
 */
public class LayerException extends Exception {
    /**
     * A checked exception, unlike WeatherMapException, so every caller of the map helpers must
     * handle it.
     */
    public LayerException(String message) {
        super(message);
    }
}
