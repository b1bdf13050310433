/*
 * Holds an immutable set of weather values for a single hour starting at validBegin, with a
 * daylight flag instead of separate day and night parts. Instances are made by filling a Builder
 * from builder() and calling build(), which copies each builder field into a public final field.
 * Fields that were never set stay null, and daylight stays false. Unlike the daily forecast
 * classes, this class defines value equality: equals and hashCode walk the same sixteen fields in
 * the same order, so forecasts built from equal inputs are equal and hash alike, and can serve in
 * sets or as map keys.
 */
package com.bradanor.velocityweather.Core.Products.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * Hourly forecast as DataValues.
 */
public class HourlyForecast {
    /**
     * Primitive, so an unset builder yields false rather than null, and equals compares it with !=
     * instead of equals.
     */
    public final boolean daylight;
    /**
     * Only a start time is kept; unlike the half-day Forecast, there is no end field.
     */
    public final Date validBegin;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue heatIndex;
    public final DataValue windChill;
    public final String cloudCoverText;
    public final DataValue cloudCoverValue;
    public final String weatherCodeText;
    /**
     * Stored as a String, so equals and hashCode treat it as text; for example, "01" and "1" are
     * different values.
     */
    public final String weatherCodeValue;
    public final DataValue relativeHumidity;
    public final DataValue precipitationProbability;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue windGust;
    public final DataValue pressure;

    /**
     * Package-private, so code in this package can also create an instance straight from a
     * Builder. Fields are copied once, so later setter calls on that builder leave this instance
     * unchanged.
     */
    HourlyForecast(Builder builder) {
        daylight = builder.daylight;
        validBegin = builder.validBegin;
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
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        pressure = builder.pressure;
    }

    /**
     * Each call hands out a new builder with all fields unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters store values as passed, null included, and return this for chaining; the last call
     * for a field wins.
     */
    public static final class Builder {
        private boolean daylight;
        private Date validBegin;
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
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue windGust;
        private DataValue pressure;

        public Builder daylight(boolean val) {
            daylight = val;
            return this;
        }

        public Builder validBegin(Date val) {
            validBegin = val;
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

        /**
         * May be called repeatedly, and each call returns a new HourlyForecast. Two calls with no
         * setter in between give instances that are equal under equals but are not the same
         * object.
         */
        public HourlyForecast build() {
            return new HourlyForecast(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        // A reference compared with itself is equal at once, skipping the field checks.
        if (this == o) return true;
        // Uses getClass() rather than instanceof, so an instance of a subclass is never equal to a
        // plain HourlyForecast; this keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        HourlyForecast that = (HourlyForecast) o;

        // Fields are checked in declaration order, and the first mismatch returns false. Each
        // object field counts as equal when both sides are null or when its equals says so;
        // DataValue fields rely on DataValue's own equals.
        if (daylight != that.daylight) return false;
        if (validBegin != null ? !validBegin.equals(that.validBegin) : that.validBegin != null)
            return false;
        if (temperature != null ? !temperature.equals(that.temperature) : that.temperature != null)
            return false;
        if (dewPoint != null ? !dewPoint.equals(that.dewPoint) : that.dewPoint != null)
            return false;
        if (heatIndex != null ? !heatIndex.equals(that.heatIndex) : that.heatIndex != null)
            return false;
        if (windChill != null ? !windChill.equals(that.windChill) : that.windChill != null)
            return false;
        if (cloudCoverText != null ? !cloudCoverText.equals(that.cloudCoverText) : that.cloudCoverText != null)
            return false;
        if (cloudCoverValue != null ? !cloudCoverValue.equals(that.cloudCoverValue) : that.cloudCoverValue != null)
            return false;
        if (weatherCodeText != null ? !weatherCodeText.equals(that.weatherCodeText) : that.weatherCodeText != null)
            return false;
        if (weatherCodeValue != null ? !weatherCodeValue.equals(that.weatherCodeValue) : that.weatherCodeValue != null)
            return false;
        if (relativeHumidity != null ? !relativeHumidity.equals(that.relativeHumidity) : that.relativeHumidity != null)
            return false;
        if (precipitationProbability != null ? !precipitationProbability.equals(that.precipitationProbability) : that.precipitationProbability != null)
            return false;
        if (windSpeed != null ? !windSpeed.equals(that.windSpeed) : that.windSpeed != null)
            return false;
        if (windDirection != null ? !windDirection.equals(that.windDirection) : that.windDirection != null)
            return false;
        if (windGust != null ? !windGust.equals(that.windGust) : that.windGust != null)
            return false;
        // The last field decides the result directly: for example, two null pressures give true,
        // and one null pressure gives false.
        return pressure != null ? pressure.equals(that.pressure) : that.pressure == null;

    }

    @Override
    public int hashCode() {
        // Seeds with 1 or 0 from daylight, then for each further field multiplies by 31 and adds
        // that field's hash, or 0 for null; int overflow wraps silently. With daylight false and
        // only validBegin set to a Date whose hash is h, the result is h times 31 to the 14th
        // power, modulo 2 to the 32nd. A field added here but not to equals would let equal
        // objects hash differently.
        int result = (daylight ? 1 : 0);
        result = 31 * result + (validBegin != null ? validBegin.hashCode() : 0);
        result = 31 * result + (temperature != null ? temperature.hashCode() : 0);
        result = 31 * result + (dewPoint != null ? dewPoint.hashCode() : 0);
        result = 31 * result + (heatIndex != null ? heatIndex.hashCode() : 0);
        result = 31 * result + (windChill != null ? windChill.hashCode() : 0);
        result = 31 * result + (cloudCoverText != null ? cloudCoverText.hashCode() : 0);
        result = 31 * result + (cloudCoverValue != null ? cloudCoverValue.hashCode() : 0);
        result = 31 * result + (weatherCodeText != null ? weatherCodeText.hashCode() : 0);
        result = 31 * result + (weatherCodeValue != null ? weatherCodeValue.hashCode() : 0);
        result = 31 * result + (relativeHumidity != null ? relativeHumidity.hashCode() : 0);
        result = 31 * result + (precipitationProbability != null ? precipitationProbability.hashCode() : 0);
        result = 31 * result + (windSpeed != null ? windSpeed.hashCode() : 0);
        result = 31 * result + (windDirection != null ? windDirection.hashCode() : 0);
        result = 31 * result + (windGust != null ? windGust.hashCode() : 0);
        result = 31 * result + (pressure != null ? pressure.hashCode() : 0);
        return result;
    }
}
