/*
 * Holds one buoy's reported readings as an immutable value built through the nested Builder.
 * Buoy.builder, or the public Builder constructor, takes the coordinate and identifier; chained
 * setters fill any of the fifteen optional readings; build copies every builder field into the
 * final fields of a new Buoy. Unset readings stay null. equals and hashCode cover all seventeen
 * fields, treating coordinate and identifier as required and every other field as nullable, so two
 * buoys built from the same inputs are equal and hash alike.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

/**
 * The Buoy class represents current conditions reported from the
 * buoy at a specific location on earth.
 */
@SuppressWarnings("unused")
public final class Buoy {

    /**
     * Required together with identifier: equals and hashCode call methods on both directly, so a
     * Buoy built with either one null throws NullPointerException when it is compared or hashed.
     */
    public final LatLng coordinate;
    public final String identifier;
    /**
     * Each DataValue field below stays null when its Builder setter is never called, and equals
     * and hashCode accept null for all of them.
     */
    public final DataValue elevation;
    public final String name;
    public final DataValue pressure;
    public final DataValue dewPoint;
    public final DataValue windChill;
    public final DataValue heatIndex;
    public final DataValue temperature;
    public final DataValue relativeHumidity;
    public final DataValue windGust;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue tide;

    /**
     * Reachable only through Builder.build, so every Buoy is a snapshot of the builder's state at
     * that call; setters called on the builder afterwards do not affect an instance already built.
     */
    private Buoy(final Builder builder) {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        elevation = builder.elevation;
        name = builder.name;
        pressure = builder.pressure;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        heatIndex = builder.heatIndex;
        temperature = builder.temperature;
        relativeHumidity = builder.relativeHumidity;
        windGust = builder.windGust;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        tide = builder.tide;
    }

    /**
     * Shortcut for the public Builder constructor. Both require the coordinate and identifier up
     * front, and these are the only fields without null handling in equals.
     */
    public static Builder builder(final LatLng coordinate, final String identifier) {
        return new Builder(coordinate, identifier);
    }

    @Override
    public boolean equals(final Object o) {
        // The same reference is equal without any field checks; null or an object of another class
        // is never equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Buoy buoy = (Buoy) o;

        // coordinate and identifier are dereferenced without null guards, so this throws
        // NullPointerException when this buoy's values are null; a null on the other buoy just
        // compares unequal.
        if (!coordinate.equals(buoy.coordinate)) return false;
        if (!identifier.equals(buoy.identifier)) return false;
        // Each nullable field matches when both sides are null, or when both are non-null and
        // equal; the first mismatch returns false without checking later fields.
        if (elevation != null ? !elevation.equals(buoy.elevation) : buoy.elevation != null)
            return false;
        if (name != null ? !name.equals(buoy.name) : buoy.name != null) return false;
        if (pressure != null ? !pressure.equals(buoy.pressure) : buoy.pressure != null)
            return false;
        if (dewPoint != null ? !dewPoint.equals(buoy.dewPoint) : buoy.dewPoint != null)
            return false;
        if (windChill != null ? !windChill.equals(buoy.windChill) : buoy.windChill != null)
            return false;
        if (heatIndex != null ? !heatIndex.equals(buoy.heatIndex) : buoy.heatIndex != null)
            return false;
        if (temperature != null ? !temperature.equals(buoy.temperature) : buoy.temperature != null)
            return false;
        if (relativeHumidity != null ? !relativeHumidity.equals(buoy.relativeHumidity) : buoy.relativeHumidity != null)
            return false;
        if (windGust != null ? !windGust.equals(buoy.windGust) : buoy.windGust != null)
            return false;
        if (windSpeed != null ? !windSpeed.equals(buoy.windSpeed) : buoy.windSpeed != null)
            return false;
        if (windDirection != null ? !windDirection.equals(buoy.windDirection) : buoy.windDirection != null)
            return false;
        if (waveHeight != null ? !waveHeight.equals(buoy.waveHeight) : buoy.waveHeight != null)
            return false;
        if (waveDomPeriod != null ? !waveDomPeriod.equals(buoy.waveDomPeriod) : buoy.waveDomPeriod != null)
            return false;
        if (waterTemperature != null ? !waterTemperature.equals(buoy.waterTemperature) : buoy.waterTemperature != null)
            return false;
        // The last field's comparison is returned directly, so reaching this point means all
        // sixteen earlier fields matched.
        return tide != null ? tide.equals(buoy.tide) : buoy.tide == null;

    }

    @Override
    public int hashCode() {
        // Starts from coordinate and identifier, then folds in fifteen nullable fields with a
        // multiplier of 31, each null adding 0. With every optional reading null, the result is
        // coordinate.hashCode() times 31^16 plus identifier.hashCode() times 31^15, wrapping on
        // int overflow. It uses the same fields as equals, so equal buoys always get equal hashes.
        int result = coordinate.hashCode();
        result = 31 * result + identifier.hashCode();
        result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
        result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
        result = 31 * result + (windChill != null ? windChill.hashCode() : 0);
        result = 31 * result + (heatIndex != null ? heatIndex.hashCode() : 0);
        result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
        result = 31 * result + (relativeHumidity != null ? relativeHumidity.hashCode() : 0);
        result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
        result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
        result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
        result = 31 * result + (waveHeight != null ? waveHeight.hashCode() : 0);
        result = 31 * result + (waveDomPeriod != null ? waveDomPeriod.hashCode() : 0);
        result = 31 * result + (waterTemperature != null ? waterTemperature.hashCode() : 0);
        result = 31 * result + (tide != null ? tide.hashCode() : 0);
        return result;
    }

    /**
     * Mutable accumulator for a Buoy: each setter stores its argument, including null, overwrites
     * any earlier value for that field and returns this for chaining. A builder can be reused, and
     * each build call produces a separate Buoy from its current state.
     */
    public static final class Builder {

        private final LatLng coordinate;
        private final String identifier;
        private DataValue elevation;
        private String name;
        private DataValue pressure;
        private DataValue dewPoint;
        private DataValue windChill;
        private DataValue heatIndex;
        private DataValue temperature;
        private DataValue relativeHumidity;
        private DataValue windGust;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue tide;

        /**
         * coordinate and identifier are final here, so unlike every other field they cannot change
         * after the builder is created.
         */
        public Builder(final LatLng coordinate, final String identifier) {
            this.coordinate = coordinate;
            this.identifier = identifier;
        }

        public Builder elevation(final DataValue elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder pressure(final DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        public Builder dewPoint(final DataValue dewPoint) {
            this.dewPoint = dewPoint;
            return this;
        }

        public Builder windChill(final DataValue windChill) {
            this.windChill = windChill;
            return this;
        }

        public Builder heatIndex(final DataValue heatIndex) {
            this.heatIndex = heatIndex;
            return this;
        }

        public Builder temperature(final DataValue temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder relativeHumidity(final DataValue relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
            return this;
        }

        public Builder windGust(final DataValue windGust) {
            this.windGust = windGust;
            return this;
        }

        public Builder windSpeed(final DataValue windSpeed) {
            this.windSpeed = windSpeed;
            return this;
        }

        public Builder windDirection(final DataValue windDirection) {
            this.windDirection = windDirection;
            return this;
        }

        public Builder waveHeight(final DataValue waveHeight) {
            this.waveHeight = waveHeight;
            return this;
        }

        public Builder waveDomPeriod(final DataValue waveDomPeriod) {
            this.waveDomPeriod = waveDomPeriod;
            return this;
        }

        public Builder waterTemperature(final DataValue waterTemperature) {
            this.waterTemperature = waterTemperature;
            return this;
        }

        public Builder tide(final DataValue tide) {
            this.tide = tide;
            return this;
        }

        /**
         * Passes this builder to the private Buoy constructor, which reads its private fields
         * directly. No validation runs here, so a null coordinate or identifier surfaces only
         * later, in equals or hashCode.
         */
        public Buoy build() {
            return new Buoy(this);
        }
    }
}
