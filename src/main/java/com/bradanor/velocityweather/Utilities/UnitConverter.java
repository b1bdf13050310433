package com.bradanor.velocityweather.Utilities;

/**
 * Unit helpers for displaying values
 */
public final class UnitConverter {

    private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private UnitConverter() {
    }

    /**
     * @param degrees a direction in degrees clockwise from north, any range
     * @return the nearest of the 16 compass points, e.g. 200 gives "SSW"
     */
    public static String degreesToCompass(double degrees) {
        // Java % keeps the dividend's sign (-90 % 360 is -90), so 360 is added and % applied
        // again, giving 270.
        double normalized = (degrees % 360 + 360) % 360;
        // Each point spans 22.5 degrees; 350 rounds to 16, which % 16 wraps to "N".
        return COMPASS_POINTS[(int) Math.round(normalized / 22.5) % 16];
    }
}
