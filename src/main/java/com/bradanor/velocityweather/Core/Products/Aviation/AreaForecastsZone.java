package com.bradanor.velocityweather.Core.Products.Aviation;

import java.util.Collections;
import java.util.List;

/**
 * An area forecasts zone (its station) with the forecasts issued for it
 */
public final class AreaForecastsZone
{
    public final String identifier;
    public final String name;
    public final List<AreaForecast> forecasts;

    /**
     * A null list stays null (the list was absent); a supplied one is wrapped, not copied.
     */
    private AreaForecastsZone(final Builder builder)
    {
        this.identifier = builder.identifier;
        this.name = builder.name;
        // Each build() wraps the builder's current list, so zones built from one builder share
        // that list, and later changes to it show in every one of them.
        this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : null;
    }

    /**
     * The constructor is private, so this is the only way to create a zone.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Nothing is required or checked by build(), so any field that was never set stays null.
     */
    public static final class Builder
    {
        private String identifier;
        private String name;
        private List<AreaForecast> forecasts;

        private Builder()
        {
        }

        public Builder identifier(final String identifier)
        {
            this.identifier = identifier;
            return this;
        }

        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        public Builder forecasts(final List<AreaForecast> forecasts)
        {
            this.forecasts = forecasts;
            return this;
        }

        public AreaForecastsZone build()
        {
            return new AreaForecastsZone(this);
        }
    }
}
