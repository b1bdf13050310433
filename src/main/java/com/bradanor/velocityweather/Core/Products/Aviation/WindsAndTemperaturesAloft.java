/*
 * Holds winds and temperatures aloft for one zone as an immutable value: a zone id plus a
 * read-only list of Forecast entries, each with an issue time, a validity window and raw text.
 * Both types are created only through their static builder methods, since their Builder
 * constructors are private. Neither overrides equals or hashCode, so instances compare by
 * identity.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Winds and/or temperatures aloft at various flight levels
 */
public final class WindsAndTemperaturesAloft
{
    /**
     * The Winds Aloft Zone Id
     */
    public final String zoneId;

    /**
     * The forecasts of winds/temperatures aloft
     */
    public final List<Forecast> forecasts;

    private WindsAndTemperaturesAloft(final Builder builder)
    {
        this.zoneId = builder.zoneId;
        // A null list becomes an empty one; otherwise the builder's list is wrapped as a read-only
        // view rather than copied.
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.emptyList();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Forecast
    {
        public final String issueTime;
        public final Date validBegin;
        public final Date validEnd;
        public final String rawText;

        /**
         * Stores the values as given. Nothing checks that validBegin precedes validEnd or that any
         * field was set.
         */
        private Forecast(final Builder builder)
        {
            this.issueTime = builder.issueTime;
            this.validBegin = builder.validBegin;
            this.validEnd = builder.validEnd;
            this.rawText = builder.rawText;
        }

        public static Builder builder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private String issueTime;
            private Date validBegin;
            private Date validEnd;
            private String rawText;

            private Builder()
            {
            }

            public Builder issueTime(final String issueTime)
            {
                this.issueTime = issueTime;
                return this;
            }

            public Builder validBegin(final Date validBegin)
            {
                this.validBegin = validBegin;
                return this;
            }

            public Builder validEnd(final Date validEnd)
            {
                this.validEnd = validEnd;
                return this;
            }

            public Builder rawText(final String rawText)
            {
                this.rawText = rawText;
                return this;
            }

            /**
             * Each call returns a new Forecast from the builder's current values.
             */
            public Forecast build()
            {
                return new Forecast(this);
            }
        }
    }

    public static final class Builder
    {
        private String zoneId;
        private List<Forecast> forecasts;

        private Builder()
        {
        }

        public Builder zoneId(final String zoneId)
        {
            this.zoneId = zoneId;
            return this;
        }

        public Builder forecasts(final List<Forecast> forecasts)
        {
            this.forecasts = forecasts;
            return this;
        }

        /**
         * Each call wraps the builder's current forecasts list anew, so instances built from one
         * builder share that underlying list.
         */
        public WindsAndTemperaturesAloft build()
        {
            return new WindsAndTemperaturesAloft(this);
        }
    }
}
