package com.bradanor.velocityweather.Core;

/**
 * Units that values can be converted between. Each unit belongs to one quantity and converts to
 * that quantity's base unit (Celsius, meter per second, meter, hectopascal) as base = value * scale + offset.
 */
public enum Units {
    /**
     * base = (F - 32) * 5/9. For example, 212°F gives 212 * 5/9 - 160/9 = 100°C.
     */
    Fahrenheit("temperature", "°F", 5.0 / 9.0, -32.0 * 5.0 / 9.0, "F", "degF", "°F"),
    Celsius("temperature", "°C", 1, 0, "C", "degC", "°C"),
    MilePerHour("speed", "mph", 0.44704, 0, "mph", "mi/h"),
    MeterPerSecond("speed", "m/s", 1, 0, "m/s", "mps"),
    Mile("distance", "mi", 1609.344, 0, "mi", "mile", "miles"),
    Kilometer("distance", "km", 1000, 0, "km"),
    Meter("distance", "m", 1, 0, "m", "meters"),
    Foot("distance", "ft", 0.3048, 0, "ft", "feet"),
    InchMercury("pressure", "inHg", 33.8639, 0, "inHg", "in"),
    Hectopascal("pressure", "hPa", 1, 0, "hPa", "mb", "mbar");

    private final String quantity;
    private final String description;
    private final double scale;
    private final double offset;
    private final String[] names;

    Units(String quantity, String description, double scale, double offset, String... names) {
        this.quantity = quantity;
        this.description = description;
        this.scale = scale;
        this.offset = offset;
        this.names = names;
    }

    /**
     * @return the short label of the unit, e.g. "mph"
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the unit that the API names so (e.g. "degF", "mph"), or null if none is known
     */
    static Units fromName(String name) {
        if (name != null) {
            for (Units units : values()) {
                for (String known : units.names) {
                    // Case is ignored, and the first unit in declaration order wins if a name
                    // appears under two units.
                    if (known.equalsIgnoreCase(name)) {
                        return units;
                    }
                }
            }
        }
        return null;
    }

    boolean sameQuantity(Units other) {
        // A null other throws NullPointerException.
        return quantity.equals(other.quantity);
    }

    /**
     * Converts a value in these units into the target units; values of another quantity stay as they are.
     */
    double convert(double value, Units target) {
        // A unit of another quantity, such as mph to hPa, returns the value unchanged, so the
        // caller cannot tell that no conversion took place.
        if (!sameQuantity(target)) {
            return value;
        }
        // Converts into the base unit, then out into the target. For example, 100°C to °F is (100
        // + 160/9) / (5/9) = 212, and 10 mi to km is 16093.44 / 1000 = 16.09344.
        return (value * scale + offset - target.offset) / target.scale;
    }
}
