package com.bradanor.velocityweather.Core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A numeric value as the API sent it, with the name of its units (e.g. "degF", "mph", "%").
 * getValue and getDescription(Units, Units) convert it to the metric or the imperial units given,
 * as {@link SDKConfiguration#measurementSystem} chooses.
 */
public class DataValue {

    private final double value;
    private final String units;

    private DataValue(double value, String units) {
        this.value = value;
        this.units = units;
    }

    /**
     * @return null for NaN (the parsers' optDouble of an absent value), so that absent values test null
     */
    public static DataValue build(double value, String units) {
        return Double.isNaN(value) ? null : new DataValue(value, units);
    }

    public double getSourceValue() {
        return value;
    }

    public String getUnits() {
        return units;
    }

    /**
     * @return the value in the metric or the imperial units, whichever the configuration uses;
     * the source value if its units are unknown or of another quantity
     */
    public double getValue(Units metric, Units imperial) {
        // An unknown source or target unit returns the value exactly as sent.
        Units source = Units.fromName(units);
        Units target = targetUnits(metric, imperial);
        if (source == null || target == null) {
            return value;
        }
        return source.convert(value, target);
    }

    /**
     * @return the value with its source units, e.g. "65%" or "12.5 mph"
     */
    public String getDescription() {
        return describe(value, units);
    }

    /**
     * @return the value converted as by getValue, with the label of the units it is in
     */
    public String getDescription(Units metric, Units imperial) {
        Units source = Units.fromName(units);
        Units target = targetUnits(metric, imperial);
        // Falls back to the source units whenever no conversion applies, so the number and its
        // label always agree.
        if (source == null || target == null || !source.sameQuantity(target)) {
            return getDescription();
        }
        return describe(source.convert(value, target), target.getDescription());
    }

    private static Units targetUnits(Units metric, Units imperial) {
        // Any measurementSystem other than metric selects the imperial units.
        return SDKConfiguration.measurementSystem == SDKConfiguration.MEASUREMENT_METRIC ? metric : imperial;
    }

    private static String describe(double value, String units) {
        // At most two decimals, trailing zeros dropped: 3.14159 gives "3.14" and 65.0 gives "65".
        // Locale.US keeps '.' as the decimal point on every device.
        String number = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        if (units == null || units.isEmpty()) {
            return number;
        }
        // "%" and degree units attach directly ("65%", "72°F"); all others get a space ("12.5
        // mph").
        return number + (units.equals("%") || units.startsWith("°") ? "" : " ") + units;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataValue dataValue = (DataValue) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // doubleToLongBits hash below.
        if (Double.compare(dataValue.value, value) != 0) return false;
        return units != null ? units.equals(dataValue.units) : dataValue.units == null;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(value);
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (units != null ? units.hashCode() : 0);
        return result;
    }
}
