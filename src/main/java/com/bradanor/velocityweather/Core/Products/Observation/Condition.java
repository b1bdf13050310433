/*
 * Holds a station's current-conditions readings as an immutable value built field by field through
 * the nested Builder. Condition.builder returns an empty builder, chained setters store values,
 * and build copies all twenty builder fields into the final fields of a new Condition. No field is
 * required, so anything never set stays null, false or 0. The four int constants and the
 * FlightCategory annotation define the allowed values for flightCategory; Android lint checks
 * these at compile time, not at run time.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import android.support.annotation.IntDef;

import com.bradanor.velocityweather.Core.DataValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A {@link Condition} represents current conditions reported by
 * a station at a specific location on the Earth.
 */
@SuppressWarnings("unused")
public final class Condition {

    /**
     * These are the values for flightCategory named in the FlightCategory annotation. VFR is 0,
     * which is also what an int field holds when never set, so a builder with no flightCategory
     * call yields VFR.
     */
    public static final int VFR = 0;
    public static final int MVFR = 1;
    public static final int IFR = 2;
    public static final int LIFR = 3;
    /**
     * False when the builder's daylight setter is never called.
     */
    public final boolean daylight;
    public final String rawMetar;
    /**
     * Kept as a String, unlike the Date issue times of Earthquake, Ship and the other report
     * types, so no parsing or formatting happens here.
     */
    public final String issueTime;
    public final String weatherCodeText;
    public final String weatherCodeValue;
    public final DataValue visibility;
    public final DataValue pressure;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue windChill;
    /**
     * The annotation lets lint flag ints outside VFR to LIFR. Nothing enforces that range at run
     * time, so any int passed to the builder is stored unchanged.
     */
    @FlightCategory
    public final int flightCategory;
    public final DataValue heatIndex;
    public final String cloudCoverText;
    public final DataValue cloudCover;
    public final DataValue cloudCeiling;
    public final DataValue relativeHumidity;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    /**
     * The reporting Station, stored exactly as given to the builder; it may be null.
     */
    public final Station station;

    /**
     * Called only from Builder.build; it copies each builder field, so later builder changes leave
     * a built Condition untouched.
     */
    private Condition(final Builder builder) {
        daylight = builder.daylight;
        rawMetar = builder.rawMetar;
        issueTime = builder.issueTime;
        weatherCodeText = builder.weatherCodeText;
        weatherCodeValue = builder.weatherCodeValue;
        visibility = builder.visibility;
        pressure = builder.pressure;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        flightCategory = builder.flightCategory;
        heatIndex = builder.heatIndex;
        cloudCoverText = builder.cloudCoverText;
        cloudCover = builder.cloudCover;
        cloudCeiling = builder.cloudCeiling;
        relativeHumidity = builder.relativeHumidity;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        station = builder.station;
    }

    /**
     * This Builder takes no required arguments, unlike the coordinate-taking builders of Buoy,
     * Ship and LightningStrike.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * SOURCE retention discards the annotation after compilation, so reflection cannot see it; it
     * serves only lint checks on flightCategory values.
     */
    @IntDef({VFR,
            MVFR,
            IFR,
            LIFR
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlightCategory {}

    /**
     * Mutable accumulator: every setter overwrites its field, accepts null for reference types and
     * returns this for chaining. Reusing one builder for several build calls yields separate
     * Conditions, each holding the builder's state at its own call.
     */
    public static final class Builder {

        private boolean daylight;
        private String rawMetar;
        private String issueTime;
        private String weatherCodeText;
        private String weatherCodeValue;
        private DataValue visibility;
        private DataValue pressure;
        private DataValue temperature;
        private DataValue dewPoint;
        private DataValue windChill;
        private int flightCategory;
        private DataValue heatIndex;
        private String cloudCoverText;
        private DataValue cloudCover;
        private DataValue cloudCeiling;
        private DataValue relativeHumidity;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private Station station;

        public Builder daylight(final boolean daylight) {
            this.daylight = daylight;
            return this;
        }

        public Builder rawMetar(final String rawMetar) {
            this.rawMetar = rawMetar;
            return this;
        }

        public Builder issueTime(final String issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder weatherCodeText(final String weatherCodeText) {
            this.weatherCodeText = weatherCodeText;
            return this;
        }

        public Builder weatherCodeValue(final String weatherCodeValue) {
            this.weatherCodeValue = weatherCodeValue;
            return this;
        }

        public Builder visibility(final DataValue visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder pressure(final DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        public Builder temperature(final DataValue temperature) {
            this.temperature = temperature;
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

        /**
         * The annotated parameter lets lint reject values other than VFR, MVFR, IFR or LIFR at
         * call sites; at run time the int is stored as is.
         */
        public Builder flightCategory(@FlightCategory final int flightCategory) {
            this.flightCategory = flightCategory;
            return this;
        }

        public Builder heatIndex(final DataValue heatIndex) {
            this.heatIndex = heatIndex;
            return this;
        }

        public Builder cloudCoverText(final String cloudCoverText) {
            this.cloudCoverText = cloudCoverText;
            return this;
        }

        public Builder cloudCover(final DataValue cloudCover) {
            this.cloudCover = cloudCover;
            return this;
        }

        public Builder cloudCeiling(final DataValue cloudCeiling) {
            this.cloudCeiling = cloudCeiling;
            return this;
        }

        public Builder relativeHumidity(final DataValue relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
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

        public Builder windGust(final DataValue windGust) {
            this.windGust = windGust;
            return this;
        }

        public Builder station(final Station station) {
            this.station = station;
            return this;
        }

        /**
         * No validation runs here, so any field left unset keeps its Java default.
         */
        public Condition build() {
            return new Condition(this);
        }
    }
}
