/*
 * Holds an immutable daily forecast made of a day half and a night half, each a nested Forecast,
 * plus a daily high and low temperature value. Callers get a Builder from the static builder()
 * method, chain setters that each store one value and return the same builder, then call build(),
 * whose constructor copies every builder field into a public final field. Any field that was never
 * set stays null. DailyForecast can only be created through its Builder, while Forecast's
 * constructor is package-private, so code in this package may also pass it a Builder directly.
 * Neither class defines equals or hashCode, so two instances compare by identity.
 */
package com.bradanor.velocityweather.Core.Products.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * Forecast for a 24 hour period.
 */
public final class DailyForecast {
    /**
     * Summary text for the whole day, kept apart from the description and text held by each
     * half-day Forecast.
     */
    public final String description;
    /**
     * Day-half forecast; it is null when daytimeForecast was never called on the builder, and the
     * same holds for the night half.
     */
    public final Forecast daytimeForecast;
    public final Forecast nighttimeForecast;
    /**
     * The daily high and low are stored as given; nothing here checks that temperatureMax is at
     * least temperatureMin, and either may be null.
     */
    public final DataValue temperatureMax;
    public final DataValue temperatureMin;

    /**
     * Private, so build() is the only way to get an instance. Each field is read from the builder
     * once, so setter calls made on that builder after build() do not change the instance already
     * returned.
     */
    private DailyForecast(Builder builder) {
        description = builder.description;
        nighttimeForecast = builder.nighttimeForecast;
        daytimeForecast = builder.daytimeForecast;
        temperatureMax = builder.temperatureMax;
        temperatureMin = builder.temperatureMin;
    }

    /**
     * Returns a new, empty builder on every call, so two callers never share a builder through
     * this method.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging object whose setters may be called in any order and any number of times; the
     * last value set for a field wins. It holds no locks, so it should be filled from a single
     * thread.
     */
    public static final class Builder {
        private String description;
        private Forecast nighttimeForecast;
        private Forecast daytimeForecast;
        private DataValue temperatureMax;
        private DataValue temperatureMin;

        /**
         * Like every setter in this builder, it stores the value as given, null included, and
         * returns this builder so that calls can be chained.
         */
        public Builder description(String val) {
            description = val;
            return this;
        }

        public Builder nighttimeForecast(Forecast val) {
            nighttimeForecast = val;
            return this;
        }

        public Builder daytimeForecast(Forecast val) {
            daytimeForecast = val;
            return this;
        }

        public Builder temperatureMax(DataValue val) {
            temperatureMax = val;
            return this;
        }

        public Builder temperatureMin(DataValue val) {
            temperatureMin = val;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a new DailyForecast from the builder's
         * current values. For example, build(), then temperatureMax(x), then build() gives two
         * instances whose temperatureMax differs.
         */
        public DailyForecast build() {
            return new DailyForecast(this);
        }
    }

    /**
     * Weather Forecast as a text description and DataValues.
     */
    public static class Forecast {
        /**
         * Short description of this half-day period; the text field further down is a separate
         * string with its own setter.
         */
        public final String description;
        /**
         * validBegin and validEnd bound the period these values apply to. The constructor does not
         * check that begin comes before end, and either may be null.
         */
        public final Date validBegin;
        public final Date validEnd;
        public final DataValue temperature;
        public final DataValue dewPoint;
        public final DataValue heatIndex;
        public final DataValue windChill;
        /**
         * Cloud cover and weather code each come as a text/value pair, set separately, so one half
         * of a pair may be null while the other is set. weatherCodeValue is a String, not a
         * DataValue.
         */
        public final String cloudCoverText;
        public final DataValue cloudCoverValue;
        public final String weatherCodeText;
        public final String weatherCodeValue;
        public final DataValue relativeHumidity;
        public final DataValue precipitationProbability;
        public final DataValue precipitationSnow;
        public final DataValue precipitationLiquid;
        public final DataValue windSpeed;
        public final DataValue windDirection;
        public final DataValue windGust;
        public final DataValue pressure;
        /**
         * pressureMax and pressureMin sit beside pressure and, like the daily temperatures, are
         * not checked against each other.
         */
        public final DataValue pressureMax;
        public final DataValue pressureMin;
        public final String text;

        /**
         * Package-private rather than private, so code in this package can build a Forecast from a
         * Builder without calling build(). All twenty-two fields are copied one to one.
         */
        Forecast(Builder builder) {
            description = builder.description;
            validBegin = builder.validBegin;
            validEnd = builder.validEnd;
            temperature = builder.temperature;
            dewPoint = builder.dewPoint;
            heatIndex = builder.heatIndex;
            windChill = builder.windChill;
            cloudCoverText = builder.cloudCoverText;
            cloudCoverValue = builder.cloudCoverValue;
            weatherCodeText = builder.weatherCodeText;
            weatherCodeValue = builder.weatherCodeValue;
            relativeHumidity = builder.relativeHumidity;
            precipitationProbability = builder.precipitationProbability;
            precipitationSnow = builder.precipitationSnow;
            precipitationLiquid = builder.precipitationLiquid;
            windSpeed = builder.windSpeed;
            windDirection = builder.windDirection;
            windGust = builder.windGust;
            pressure = builder.pressure;
            pressureMax = builder.pressureMax;
            pressureMin = builder.pressureMin;
            text = builder.text;
        }

        /**
         * Returns a new, empty Forecast.Builder. This is a different type from
         * DailyForecast.Builder, so callers reach it as DailyForecast.Forecast.builder().
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Follows the same pattern as DailyForecast.Builder: each setter overwrites one field and
         * returns this, and unset fields reach the Forecast as null.
         */
        public static final class Builder {
            private String description;
            private Date validBegin;
            private Date validEnd;
            private DataValue temperature;
            private DataValue dewPoint;
            private DataValue heatIndex;
            private DataValue windChill;
            private String cloudCoverText;
            private DataValue cloudCoverValue;
            private String weatherCodeText;
            private String weatherCodeValue;
            private DataValue relativeHumidity;
            private DataValue precipitationProbability;
            private DataValue precipitationSnow;
            private DataValue precipitationLiquid;
            private DataValue windSpeed;
            private DataValue windDirection;
            private DataValue windGust;
            private DataValue pressure;
            private DataValue pressureMax;
            private DataValue pressureMin;
            private String text;

            public Builder description(String val) {
                description = val;
                return this;
            }

            public Builder validBegin(Date val) {
                validBegin = val;
                return this;
            }

            public Builder validEnd(Date val) {
                validEnd = val;
                return this;
            }

            public Builder temperature(DataValue val) {
                temperature = val;
                return this;
            }

            public Builder dewPoint(DataValue val) {
                dewPoint = val;
                return this;
            }

            public Builder heatIndex(DataValue val) {
                heatIndex = val;
                return this;
            }

            public Builder windChill(DataValue val) {
                windChill = val;
                return this;
            }

            public Builder cloudCoverText(String val) {
                cloudCoverText = val;
                return this;
            }

            public Builder cloudCoverValue(DataValue val) {
                cloudCoverValue = val;
                return this;
            }

            public Builder weatherCodeText(String val) {
                weatherCodeText = val;
                return this;
            }

            public Builder weatherCodeValue(String val) {
                weatherCodeValue = val;
                return this;
            }

            public Builder relativeHumidity(DataValue val) {
                relativeHumidity = val;
                return this;
            }

            public Builder precipitationProbability(DataValue val) {
                precipitationProbability = val;
                return this;
            }

            public Builder precipitationSnow(DataValue val) {
                precipitationSnow = val;
                return this;
            }

            public Builder precipitationLiquid(DataValue val) {
                precipitationLiquid = val;
                return this;
            }

            public Builder windSpeed(DataValue val) {
                windSpeed = val;
                return this;
            }

            public Builder windDirection(DataValue val) {
                windDirection = val;
                return this;
            }

            public Builder windGust(DataValue val) {
                windGust = val;
                return this;
            }

            public Builder pressure(DataValue val) {
                pressure = val;
                return this;
            }

            public Builder pressureMax(DataValue val) {
                pressureMax = val;
                return this;
            }

            public Builder pressureMin(DataValue val) {
                pressureMin = val;
                return this;
            }

            public Builder text(String val) {
                text = val;
                return this;
            }

            /**
             * Each call returns a new Forecast, so one builder can act as a template: set the
             * shared values, build the day half, change validBegin and validEnd, then build the
             * night half.
             */
            public Forecast build() {
                return new Forecast(this);
            }
        }
    }
}
