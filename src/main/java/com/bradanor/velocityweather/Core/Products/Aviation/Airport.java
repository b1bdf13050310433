/*
 * Immutable airport record made through its Builder, which copies the builder's current values
 * into public final fields; any field left unset on the builder is null.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

/**
 * An airport station
 */
public final class Airport
{
    public final String identifier;
    public final String name;
    /**
     * Latitude and longitude; null when the station had no coordinates array.
     */
    public final LatLng coordinate;
    /**
     * Keeps its source units; null when absent or not numeric.
     */
    public final DataValue elevation;

    private Airport(final Builder builder)
    {
        this.identifier = builder.identifier;
        this.name = builder.name;
        this.coordinate = builder.coordinate;
        this.elevation = builder.elevation;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String identifier;
        private String name;
        private LatLng coordinate;
        private DataValue elevation;

        /**
         * Private, so builder() is the only way to get a Builder.
         */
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

        public Builder coordinate(final LatLng coordinate)
        {
            this.coordinate = coordinate;
            return this;
        }

        public Builder elevation(final DataValue elevation)
        {
            this.elevation = elevation;
            return this;
        }

        /**
         * Each call makes a new Airport from the values set so far, so one builder can produce
         * several.
         */
        public Airport build()
        {
            return new Airport(this);
        }
    }
}
