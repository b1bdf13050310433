/*
 * Holds one earthquake report as an immutable value. Earthquake.builder returns an empty Builder,
 * its chained setters fill depth, magnitude, identifier, coordinate and issue time, and build
 * copies them into final fields. Every field is optional and may be null. equals and hashCode
 * cover all five fields with null-safe comparisons, so reports built from equal inputs compare and
 * hash alike.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * The Earthquake class represents current Earthquakes reported at a specific
 * location on the Earth.
 */
@SuppressWarnings("unused")
public final class Earthquake {

    public final DataValue depth;
    public final DataValue magnitude;
    public final String identifier;
    public final LatLng coordinate;
    public final Date issueTime;

    private Earthquake(final Builder builder) {
        depth = builder.depth;
        magnitude = builder.magnitude;
        identifier = builder.identifier;
        coordinate = builder.coordinate;
        issueTime = builder.issueTime;
    }

    /**
     * No arguments are required, so an Earthquake with all five fields null is a valid result.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Earthquake that = (Earthquake) o;

        // Fields match when both are null, or when both are non-null and equal; the first mismatch
        // returns false.
        if (depth != null ? !depth.equals(that.depth) : that.depth != null) return false;
        if (magnitude != null ? !magnitude.equals(that.magnitude) : that.magnitude != null)
            return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        return issueTime != null ? issueTime.equals(that.issueTime) : that.issueTime == null;

    }

    @Override
    public int hashCode() {
        // Null fields add 0 and each step multiplies by 31, so a report with every field null
        // hashes to 0. It uses the same fields as equals.
        int result = depth != null ? depth.hashCode() : 0;
        result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
        return result;
    }

    /**
     * Setters overwrite their field, accept null and return this for chaining. build can be called
     * repeatedly, and each call gives a new Earthquake from the builder's current values.
     */
    public static final class Builder {

        private DataValue depth;
        private DataValue magnitude;
        private String identifier;
        private LatLng coordinate;
        private Date issueTime;

        public Builder depth(final DataValue depth) {
            this.depth = depth;
            return this;
        }

        public Builder magnitude(final DataValue magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        public Builder identifier(final String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder coordinate(final LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder issueTime(final Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Earthquake build() {
            return new Earthquake(this);
        }
    }
}
