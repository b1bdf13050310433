package com.bradanor.velocityweather.Core;

/**
 * Thrown when the weather map cannot add a layer or start its animation.
 */
public class WeatherMapException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. The cause keeps the underlying failure.
     */
    public WeatherMapException(String message, Throwable cause) {
        super(message, cause);
    }
}
