/*
 * Immutable record of a forecast text and its issue time, filled in by a Builder; fields left
 * unset are null.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import java.util.Date;

/**
 * One area forecast text of a zone, with the time it was issued
 */
public final class AreaForecast
{
    public final String rawText;
    public final Date issueTime;

    private AreaForecast(final Builder builder)
    {
        this.rawText = builder.rawText;
        this.issueTime = builder.issueTime;
    }

    /**
     * The only way to get a Builder, since its constructor is private.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String rawText;
        private Date issueTime;

        private Builder()
        {
        }

        public Builder rawText(final String rawText)
        {
            this.rawText = rawText;
            return this;
        }

        public Builder issueTime(final Date issueTime)
        {
            this.issueTime = issueTime;
            return this;
        }

        /**
         * Each call yields a new AreaForecast with the builder's current values; the builder can
         * then be changed for another.
         */
        public AreaForecast build()
        {
            return new AreaForecast(this);
        }
    }
}
