/*
 * Holds one volcanic eruption advisory as an immutable value: the volcano's identity, location and
 * summit elevation, plus nested Observation and Forecast records that each carry a cloud polygon.
 * Each of the three types is filled through its own chained Builder and created by build. The
 * private constructors copy the fields and expose lists as read-only views, replacing null lists
 * with empty ones. VolcanicEruption and Forecast define equals and hashCode over all their fields,
 * while Observation keeps Object identity, which carries into how eruptions compare their
 * observations list.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Info about a Volcanic Eruption including details as well
 * as prior observations and forecasts
 */
public final class VolcanicEruption
{
    /**
     * Sequential advisory number
     */
    public final String advisoryNumber;

    /**
     * Name of issuing agency
     */
    public final String advisorySource;

    /**
     * Aviation Color Code
     */
    public final String advisoryAviationColorCode;

    /**
     * Raw text of the volcanic eruption advisory
     */
    public final String advisoryEruptionRawText;

    /**
     * Reported time of origin of eruption
     */
    public final Date advisoryEruptionTime;

    /**
     * Additional notes
     */
    public final String advisoryRemarks;

    /**
     * When next advisory will be issued
     */
    public final String advisoryNext;

    /**
     * Name of volcano
     */
    public final String volcanoName;

    /**
     * Volcano number
     */
    public final int volcanoNumber;

    /**
     * Area where volcano is located
     */
    public final String volcanoArea;

    /**
     * Lat/Lon of volcano location
     */
    public final LatLng volcanoCoordinate;

    /**
     * Summit elevation of volcano
     */
    public final DataValue volcanoSummitElevation;

    /**
     * Volcanic eruption observations
     */
    public final List<Observation> observations;

    /**
     * Forecasted volcanic eruption clouds
     */
    public final List<Forecast> forecasts;

    /**
     * Copies each field reference from the builder. The Date, LatLng and DataValue objects are
     * kept as given, not duplicated.
     */
    private VolcanicEruption(final Builder builder)
    {
        this.advisoryNumber = builder.advisoryNumber;
        this.advisorySource = builder.advisorySource;
        this.advisoryAviationColorCode = builder.advisoryAviationColorCode;
        this.advisoryEruptionRawText = builder.advisoryEruptionRawText;
        this.advisoryEruptionTime = builder.advisoryEruptionTime;
        this.advisoryRemarks = builder.advisoryRemarks;
        this.advisoryNext = builder.advisoryNext;
        this.volcanoName = builder.volcanoName;
        this.volcanoNumber = builder.volcanoNumber;
        this.volcanoArea = builder.volcanoArea;
        this.volcanoCoordinate = builder.volcanoCoordinate;
        this.volcanoSummitElevation = builder.volcanoSummitElevation;
        // Collections.unmodifiableList wraps rather than copies, so items the caller later adds to
        // the builder's list appear here. A null list becomes Collections.emptyList(), keeping
        // both observations and forecasts non-null and read-only.
        this.observations = builder.observations != null ? Collections.unmodifiableList(builder.observations) : Collections.emptyList();
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.emptyList();
    }

    /**
     * Equivalent to new Builder(). Every field starts null, and volcanoNumber starts at 0.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Equal only to another VolcanicEruption with every field matching. The int volcanoNumber is
     * compared first, then each reference field with two nulls counting as equal, and the two
     * lists last.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final VolcanicEruption that = (VolcanicEruption)o;

        if (this.volcanoNumber != that.volcanoNumber)
        {
            return false;
        }
        if (this.advisoryNumber != null ? !this.advisoryNumber.equals(that.advisoryNumber) : that.advisoryNumber != null)
        {
            return false;
        }
        if (this.advisorySource != null ? !this.advisorySource.equals(that.advisorySource) : that.advisorySource != null)
        {
            return false;
        }
        if (this.advisoryAviationColorCode != null ? !this.advisoryAviationColorCode.equals(that.advisoryAviationColorCode) : that.advisoryAviationColorCode != null)
        {
            return false;
        }
        if (this.advisoryEruptionRawText != null ? !this.advisoryEruptionRawText.equals(that.advisoryEruptionRawText) : that.advisoryEruptionRawText != null)
        {
            return false;
        }
        // Date equality compares the millisecond instant, so two Date objects for the same moment
        // match.
        if (this.advisoryEruptionTime != null ? !this.advisoryEruptionTime.equals(that.advisoryEruptionTime) : that.advisoryEruptionTime != null)
        {
            return false;
        }
        if (this.advisoryRemarks != null ? !this.advisoryRemarks.equals(that.advisoryRemarks) : that.advisoryRemarks != null)
        {
            return false;
        }
        if (this.advisoryNext != null ? !this.advisoryNext.equals(that.advisoryNext) : that.advisoryNext != null)
        {
            return false;
        }
        if (this.volcanoName != null ? !this.volcanoName.equals(that.volcanoName) : that.volcanoName != null)
        {
            return false;
        }
        if (this.volcanoArea != null ? !this.volcanoArea.equals(that.volcanoArea) : that.volcanoArea != null)
        {
            return false;
        }
        if (this.volcanoCoordinate != null ? !this.volcanoCoordinate.equals(that.volcanoCoordinate) : that.volcanoCoordinate != null)
        {
            return false;
        }
        if (this.volcanoSummitElevation != null ? !this.volcanoSummitElevation.equals(that.volcanoSummitElevation) : that.volcanoSummitElevation != null)
        {
            return false;
        }
        // List equality calls equals on each Observation, and Observation does not override it.
        // Two eruptions therefore match here only when they hold the very same Observation objects
        // in the same order.
        if (this.observations != null ? !this.observations.equals(that.observations) : that.observations != null)
        {
            return false;
        }
        // Forecast does override equals, so forecast lists match by content, element by element
        // and in order.
        return this.forecasts != null ? this.forecasts.equals(that.forecasts) : that.forecasts == null;

    }

    /**
     * Combines the same fourteen fields as equals in a 31-multiplier chain, with null counting as
     * 0. Example: with no setters called, every step yields 0 until observations adds the empty
     * list hash of 1, and forecasts then gives 31 * 1 + 1 = 32.
     */
    @Override
    public int hashCode()
    {
        int result = this.advisoryNumber != null ? this.advisoryNumber.hashCode() : 0;
        result = 31 * result + (this.advisorySource != null ? this.advisorySource.hashCode() : 0);
        result = 31 * result + (this.advisoryAviationColorCode != null ? this.advisoryAviationColorCode.hashCode() : 0);
        result = 31 * result + (this.advisoryEruptionRawText != null ? this.advisoryEruptionRawText.hashCode() : 0);
        result = 31 * result + (this.advisoryEruptionTime != null ? this.advisoryEruptionTime.hashCode() : 0);
        result = 31 * result + (this.advisoryRemarks != null ? this.advisoryRemarks.hashCode() : 0);
        result = 31 * result + (this.advisoryNext != null ? this.advisoryNext.hashCode() : 0);
        result = 31 * result + (this.volcanoName != null ? this.volcanoName.hashCode() : 0);
        result = 31 * result + this.volcanoNumber;
        result = 31 * result + (this.volcanoArea != null ? this.volcanoArea.hashCode() : 0);
        result = 31 * result + (this.volcanoCoordinate != null ? this.volcanoCoordinate.hashCode() : 0);
        result = 31 * result + (this.volcanoSummitElevation != null ? this.volcanoSummitElevation.hashCode() : 0);
        // Each Observation contributes its identity hash, so this term matches the identity-based
        // comparison of observations in equals.
        result = 31 * result + (this.observations != null ? this.observations.hashCode() : 0);
        result = 31 * result + (this.forecasts != null ? this.forecasts.hashCode() : 0);
        return result;
    }

    /**
     * Volcanic eruption forecast cloud
     */
    public static final class Forecast
    {
        /**
         * Raw text of the forecast
         */
        public final String rawText;

        /**
         * Time for which the forecast is valid
         */
        public final String validTime;

        /**
         * This should be plotted as a Polygon
         */
        public final List<LatLng> polygon;

        /**
         * Copies the two strings and wraps the polygon as a read-only view of the builder's list,
         * or uses an empty list when none was set, so polygon is never null.
         */
        private Forecast(final Builder builder)
        {
            this.rawText = builder.rawText;
            this.validTime = builder.validTime;
            this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.emptyList();
        }

        /**
         * The only way to obtain a Forecast builder, because Forecast.Builder's constructor is
         * private.
         */
        public static Builder builder()
        {
            return new Builder();
        }

        /**
         * Forecasts are equal when raw text, valid time and the ordered vertex list all match. The
         * same ring listed from a different starting vertex compares unequal.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final Forecast forecast = (Forecast)o;

            if (this.rawText != null ? !this.rawText.equals(forecast.rawText) : forecast.rawText != null)
            {
                return false;
            }
            if (this.validTime != null ? !this.validTime.equals(forecast.validTime) : forecast.validTime != null)
            {
                return false;
            }
            return this.polygon != null ? this.polygon.equals(forecast.polygon) : forecast.polygon == null;

        }

        /**
         * Hashes the same three fields as equals. Example: a forecast with nothing set gives 0 for
         * rawText, 31 * 0 + 0 = 0 for validTime, then 31 * 0 + 1 = 1 from the empty polygon list.
         */
        @Override
        public int hashCode()
        {
            int result = this.rawText != null ? this.rawText.hashCode() : 0;
            result = 31 * result + (this.validTime != null ? this.validTime.hashCode() : 0);
            result = 31 * result + (this.polygon != null ? this.polygon.hashCode() : 0);
            return result;
        }

        /**
         * Mutable collector for one Forecast. Setters store arguments unchanged and return this.
         */
        public static final class Builder
        {
            private String rawText;
            private String validTime;
            private List<LatLng> polygon;

            /**
             * Private, so callers must start from Forecast.builder().
             */
            private Builder()
            {
            }

            public Builder rawText(final String rawText)
            {
                this.rawText = rawText;
                return this;
            }

            public Builder validTime(final String validTime)
            {
                this.validTime = validTime;
                return this;
            }

            /**
             * Held by reference until build wraps it. Null is allowed and becomes an empty
             * polygon.
             */
            public Builder polygon(final List<LatLng> polygon)
            {
                this.polygon = polygon;
                return this;
            }

            /**
             * Each call makes a new Forecast from the current values, so one builder can produce
             * several forecasts.
             */
            public Forecast build()
            {
                return new Forecast(this);
            }
        }
    }

    /**
     * A Volcanic eruption observation
     */
    public static final class Observation
    {
        /**
         * Raw text of the observation
         */
        public final String rawText;

        /**
         * Issue time of the observation
         */
        public final String issueTime;

        /**
         * This should be plotted as a Polygon
         */
        public final List<LatLng> polygon;

        /**
         * Built the same way as Forecast: strings copied, and the polygon wrapped read-only or
         * replaced by an empty list. Observation defines no equals or hashCode, so two
         * observations with identical content are still distinct to equals and to hash-based
         * collections.
         */
        private Observation(final Builder builder)
        {
            this.rawText = builder.rawText;
            this.issueTime = builder.issueTime;
            this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.emptyList();
        }

        /**
         * Equivalent to new Builder(), which is public here, unlike Forecast.Builder's
         * constructor.
         */
        public static Builder builder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private String rawText;
            private String issueTime;
            private List<LatLng> polygon;

            public Builder()
            {
            }

            public Builder rawText(final String rawText)
            {
                this.rawText = rawText;
                return this;
            }

            public Builder issueTime(final String issueTime)
            {
                this.issueTime = issueTime;
                return this;
            }

            /**
             * Null is accepted and turns into an empty polygon at build.
             */
            public Builder polygon(final List<LatLng> polygon)
            {
                this.polygon = polygon;
                return this;
            }

            /**
             * Each call creates a new Observation that is distinct under equals from any other,
             * even one built from the same builder state.
             */
            public Observation build()
            {
                return new Observation(this);
            }
        }
    }

    /**
     * Mutable collector for eruption fields. Each setter stores its argument unchanged, null
     * included, and returns this for chaining; nothing is required or range-checked.
     */
    public static final class Builder
    {
        private String advisoryNumber;
        private String advisorySource;
        private String advisoryAviationColorCode;
        private String advisoryEruptionRawText;
        private Date advisoryEruptionTime;
        private String advisoryRemarks;
        private String advisoryNext;
        private String volcanoName;
        /**
         * Stays 0 unless volcanoNumber is called.
         */
        private int volcanoNumber;
        private String volcanoArea;
        private LatLng volcanoCoordinate;
        private DataValue volcanoSummitElevation;
        /**
         * The two lists are only wrapped, not copied, at build, so they stay shared with every
         * VolcanicEruption built from this builder.
         */
        private List<Observation> observations;
        private List<Forecast> forecasts;

        public Builder()
        {
        }

        public Builder advisoryNumber(final String advisoryNumber)
        {
            this.advisoryNumber = advisoryNumber;
            return this;
        }

        public Builder advisorySource(final String advisorySource)
        {
            this.advisorySource = advisorySource;
            return this;
        }

        public Builder advisoryAviationColorCode(final String advisoryAviationColorCode)
        {
            this.advisoryAviationColorCode = advisoryAviationColorCode;
            return this;
        }

        public Builder advisoryEruptionRawText(final String advisoryEruptionRawText)
        {
            this.advisoryEruptionRawText = advisoryEruptionRawText;
            return this;
        }

        public Builder advisoryEruptionTime(final Date advisoryEruptionTime)
        {
            this.advisoryEruptionTime = advisoryEruptionTime;
            return this;
        }

        public Builder advisoryRemarks(final String advisoryRemarks)
        {
            this.advisoryRemarks = advisoryRemarks;
            return this;
        }

        public Builder advisoryNext(final String advisoryNext)
        {
            this.advisoryNext = advisoryNext;
            return this;
        }

        public Builder volcanoName(final String volcanoName)
        {
            this.volcanoName = volcanoName;
            return this;
        }

        public Builder volcanoNumber(final int volcanoNumber)
        {
            this.volcanoNumber = volcanoNumber;
            return this;
        }

        public Builder volcanoArea(final String volcanoArea)
        {
            this.volcanoArea = volcanoArea;
            return this;
        }

        public Builder volcanoCoordinate(final LatLng volcanoCoordinate)
        {
            this.volcanoCoordinate = volcanoCoordinate;
            return this;
        }

        public Builder volcanoSummitElevation(final DataValue volcanoSummitElevation)
        {
            this.volcanoSummitElevation = volcanoSummitElevation;
            return this;
        }

        public Builder observations(final List<Observation> observations)
        {
            this.observations = observations;
            return this;
        }

        public Builder forecasts(final List<Forecast> forecasts)
        {
            this.forecasts = forecasts;
            return this;
        }

        /**
         * No field is required. An empty builder yields an eruption with null strings and
         * references, volcanoNumber 0 and two empty lists.
         */
        public VolcanicEruption build()
        {
            return new VolcanicEruption(this);
        }
    }
}
