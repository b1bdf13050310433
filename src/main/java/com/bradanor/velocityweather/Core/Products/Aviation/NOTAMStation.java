/*
 * Pairs a station's identifier, name and map coordinate with its NOTAM list, fixed once built from
 * a Builder whose chained setters only store references. The list is wrapped at build time rather
 * than copied, so later changes a caller makes to the list it passed in show through the station's
 * notams.
 */
package com.bradanor.velocityweather.Core.Products.Aviation;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * A station with the notices to airmen (NOTAMs) in force for it
 */
public final class NOTAMStation
{
    public final String identifier;
    public final String name;
    public final LatLng coordinate;
    public final List<NOTAM> notams;

    /**
     * A null list stays null (the list was absent); a supplied one is wrapped, not copied.
     */
    private NOTAMStation(final Builder builder)
    {
        this.identifier = builder.identifier;
        this.name = builder.name;
        this.coordinate = builder.coordinate;
        // Readers must test notams for null before iterating, since an absent list is not turned
        // into an empty one.
        this.notams = builder.notams != null ? Collections.unmodifiableList(builder.notams) : null;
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
        private List<NOTAM> notams;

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

        /**
         * Only the reference is kept, so every station built from this builder is backed by the
         * same list object.
         */
        public Builder notams(final List<NOTAM> notams)
        {
            this.notams = notams;
            return this;
        }

        public NOTAMStation build()
        {
            return new NOTAMStation(this);
        }
    }
}
