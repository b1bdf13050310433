/*
 * Models the significant weather charts of one issuing centre as three nested levels that are
 * fixed once built. The centre holds flight level bands, each band holds colour and monochrome
 * Forecast lists, and each Forecast holds an issue time, a valid time and a chart image URL. Each
 * level has its own Builder with chained setters, so a caller builds Forecasts first, gathers them
 * into lists for a FlightLevel.Builder, then passes the built bands to SIGWX.Builder. At every
 * level a list is wrapped read-only without copying, and a null list stays null.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Significant weather (SIGWX) charts of one issuing centre
 */
public final class SIGWX
{
    public final String icaoCode;
    public final String name;
    public final String abbreviatedName;
    public final List<FlightLevel> flightLevels;

    /**
     * A null list stays null (the list was absent); a supplied one is wrapped, not copied.
     */
    private SIGWX(final Builder builder)
    {
        this.icaoCode = builder.icaoCode;
        this.name = builder.name;
        this.abbreviatedName = builder.abbreviatedName;
        this.flightLevels = builder.flightLevels != null ? Collections.unmodifiableList(builder.flightLevels) : null;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The charts of a flight level band (min to max, in hundreds of feet), in colour and monochrome
     */
    public static final class FlightLevel
    {
        public final String name;
        /**
         * If min() is never called, the bound stays 0, the builder's int default. For example, min
         * 100 and max 450 describe 10,000 to 45,000 feet.
         */
        public final int min;
        public final int max;
        /**
         * Colour and monochrome charts are separate lists: either may be null or empty while the
         * other holds charts.
         */
        public final List<Forecast> colorForecasts;
        public final List<Forecast> monochromeForecasts;

        /**
         * A null list stays null (the list was absent); a supplied one is wrapped, not copied.
         */
        private FlightLevel(final Builder builder)
        {
            this.name = builder.name;
            this.min = builder.min;
            this.max = builder.max;
            this.colorForecasts = builder.colorForecasts != null ? Collections.unmodifiableList(builder.colorForecasts) : null;
            this.monochromeForecasts = builder.monochromeForecasts != null ? Collections.unmodifiableList(builder.monochromeForecasts) : null;
        }

        public static Builder builder()
        {
            return new Builder();
        }

        /**
         * A significant weather chart image of a flight level, valid at one time
         */
        public static final class Forecast
        {
            /**
             * Both Date objects are kept by reference, so a caller that changes a Date after
             * build() changes this forecast's time too.
             */
            public final Date issueTime;
            public final Date validTime;
            /**
             * Only the address of the chart image is held; nothing here fetches or checks it.
             */
            public final URL imageUrl;

            private Forecast(final Builder builder)
            {
                this.issueTime = builder.issueTime;
                this.validTime = builder.validTime;
                this.imageUrl = builder.imageUrl;
            }

            public static Builder builder()
            {
                return new Builder();
            }

            public static final class Builder
            {
                private Date issueTime;
                private Date validTime;
                private URL imageUrl;

                private Builder()
                {
                }

                public Builder issueTime(final Date issueTime)
                {
                    this.issueTime = issueTime;
                    return this;
                }

                public Builder validTime(final Date validTime)
                {
                    this.validTime = validTime;
                    return this;
                }

                public Builder imageUrl(final URL imageUrl)
                {
                    this.imageUrl = imageUrl;
                    return this;
                }

                /**
                 * Each call returns a new Forecast holding whatever times and URL were last set;
                 * unset ones stay null.
                 */
                public Forecast build()
                {
                    return new Forecast(this);
                }
            }
        }

        public static final class Builder
        {
            private String name;
            private int min;
            private int max;
            private List<Forecast> colorForecasts;
            private List<Forecast> monochromeForecasts;

            private Builder()
            {
            }

            public Builder name(final String name)
            {
                this.name = name;
                return this;
            }

            /**
             * The value is stored as passed; nothing rejects a min above max or a negative level.
             */
            public Builder min(final int min)
            {
                this.min = min;
                return this;
            }

            public Builder max(final int max)
            {
                this.max = max;
                return this;
            }

            public Builder colorForecasts(final List<Forecast> colorForecasts)
            {
                this.colorForecasts = colorForecasts;
                return this;
            }

            public Builder monochromeForecasts(final List<Forecast> monochromeForecasts)
            {
                this.monochromeForecasts = monochromeForecasts;
                return this;
            }

            /**
             * Both forecast lists keep the order the caller gave; nothing sorts them by validTime.
             */
            public FlightLevel build()
            {
                return new FlightLevel(this);
            }
        }
    }

    public static final class Builder
    {
        private String icaoCode;
        private String name;
        private String abbreviatedName;
        private List<FlightLevel> flightLevels;

        private Builder()
        {
        }

        public Builder icaoCode(final String icaoCode)
        {
            this.icaoCode = icaoCode;
            return this;
        }

        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        public Builder abbreviatedName(final String abbreviatedName)
        {
            this.abbreviatedName = abbreviatedName;
            return this;
        }

        /**
         * Bands keep the list's order; nothing sorts them by min or checks that their ranges do
         * not overlap.
         */
        public Builder flightLevels(final List<FlightLevel> flightLevels)
        {
            this.flightLevels = flightLevels;
            return this;
        }

        /**
         * Each call yields a new SIGWX; icaoCode, name and abbreviatedName stay null unless set,
         * and no field is checked.
         */
        public SIGWX build()
        {
            return new SIGWX(this);
        }
    }
}
