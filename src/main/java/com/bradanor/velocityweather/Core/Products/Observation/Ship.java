/*
 * Holds one ship's reported readings as an immutable value built through the nested Builder, which
 * only Ship.builder can create because its constructor is private. The coordinate is given up
 * front; chained setters fill the issue time, the primitive pressure tendency and nine DataValue
 * readings; build copies all twelve fields into final fields. equals and hashCode cover all twelve
 * fields, comparing object fields null-safely and the double through Double.compare and its bit
 * pattern.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * The Ship class represents current conditions reported from a station on a
 * Ship that is at a specific location on Earth.
 */
@SuppressWarnings("unused")
public final class Ship {

    public final Date issueTime;
    public final LatLng coordinate;
    public final DataValue pressure;
    public final DataValue dewPoint;
    /**
     * Primitive, so it cannot be null. It is 0.0 when the builder setter is never called, which
     * cannot be told apart from a reported tendency of 0.0.
     */
    public final double pressureTendency;
    public final DataValue temperature;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue visibility;

    private Ship(final Builder builder) {
        issueTime = builder.issueTime;
        coordinate = builder.coordinate;
        pressure = builder.pressure;
        dewPoint = builder.dewPoint;
        pressureTendency = builder.pressureTendency;
        temperature = builder.temperature;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        visibility = builder.visibility;
    }

    /**
     * The only way to obtain a Builder, since the Builder constructor is private.
     */
    public static Builder builder(final LatLng coordinate) {
        return new Builder(coordinate);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ship ship = (Ship) o;

        // Double.compare, rather than ==, makes NaN equal to NaN and 0.0 unequal to -0.0, which
        // matches the bit-based hash below. This field is checked first, before the object fields.
        if (Double.compare(ship.pressureTendency, pressureTendency) != 0) return false;
        // Object fields match when both are null, or when both are non-null and equal; the first
        // mismatch returns false.
        if (issueTime != null ? !issueTime.equals(ship.issueTime) : ship.issueTime != null)
            return false;
        if (coordinate != null ? !coordinate.equals(ship.coordinate) : ship.coordinate != null)
            return false;
        if (pressure != null ? !pressure.equals(ship.pressure) : ship.pressure != null)
            return false;
        if (dewPoint != null ? !dewPoint.equals(ship.dewPoint) : ship.dewPoint != null)
            return false;
        if (temperature != null ? !temperature.equals(ship.temperature) : ship.temperature != null)
            return false;
        if (windSpeed != null ? !windSpeed.equals(ship.windSpeed) : ship.windSpeed != null)
            return false;
        if (windDirection != null ? !windDirection.equals(ship.windDirection) : ship.windDirection != null)
            return false;
        if (waveHeight != null ? !waveHeight.equals(ship.waveHeight) : ship.waveHeight != null)
            return false;
        if (waveDomPeriod != null ? !waveDomPeriod.equals(ship.waveDomPeriod) : ship.waveDomPeriod != null)
            return false;
        if (waterTemperature != null ? !waterTemperature.equals(ship.waterTemperature) : ship.waterTemperature != null)
            return false;
        return visibility != null ? visibility.equals(ship.visibility) : ship.visibility == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Null object fields add 0, and each step multiplies the running result by 31, wrapping on
        // overflow.
        result = issueTime != null ? issueTime.hashCode() : 0;
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
        result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
        // Folds the 64-bit pattern of pressureTendency into an int by XORing its high and low
        // halves. For 1.0 the bits are 0x3FF0000000000000, so the int contributed is 0x3FF00000.
        // Hashing the bits keeps the hash consistent with Double.compare in equals.
        temp = Double.doubleToLongBits(pressureTendency);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
        result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
        result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
        result = 31 * result + (waveHeight != null ? waveHeight.hashCode() : 0);
        result = 31 * result + (waveDomPeriod != null ? waveDomPeriod.hashCode() : 0);
        result = 31 * result + (waterTemperature != null ? waterTemperature.hashCode() : 0);
        result = 31 * result + (visibility != null ? visibility.hashCode() : 0);
        return result;
    }

    /**
     * Mutable accumulator: setters overwrite their field, accept null for references and return
     * this for chaining.
     */
    public static final class Builder {

        private final LatLng coordinate;
        private Date issueTime;
        private DataValue pressure;
        private DataValue dewPoint;
        private double pressureTendency;
        private DataValue temperature;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue visibility;

        private Builder(final LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder issueTime(final Date issueTime) {
            this.issueTime = issueTime;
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

        public Builder pressureTendency(final double pressureTendency) {
            this.pressureTendency = pressureTendency;
            return this;
        }

        public Builder temperature(final DataValue temperature) {
            this.temperature = temperature;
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

        public Builder visibility(final DataValue visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * No validation runs here. Every field except coordinate may be left at its default of
         * null or 0.0, and coordinate itself may be null.
         */
        public Ship build() {
            return new Ship(this);
        }
    }
}
