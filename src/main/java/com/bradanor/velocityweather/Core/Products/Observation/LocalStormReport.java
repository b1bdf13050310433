/*
 * Holds one local storm report as an immutable value built through the nested Builder. The builder
 * takes the coordinate and report type up front, and the remaining text fields and the issue time
 * through chained setters. build copies all ten builder fields into final fields, and unset ones
 * stay null. equals and hashCode compare all ten fields null-safely, so reports built from equal
 * inputs compare and hash alike.
 */
package com.bradanor.velocityweather.Core.Products.Observation;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * The LocalStormReport class represents current local storm reports
 * reported at a specific location on the Earth.
 */
@SuppressWarnings("unused")
public final class LocalStormReport {

    /**
     * Every field may be null; even coordinate and type, though passed to the builder's
     * constructor, are not checked.
     */
    public final LatLng coordinate;
    public final String source;
    /**
     * Text rather than a number, so equality is exact string equality: "1.0" and "1" do not match.
     */
    public final String magnitude;
    public final String type;
    public final String nwsOffice;
    public final String text;
    public final String county;
    public final String city;
    public final String state;
    public final Date issueTime;

    private LocalStormReport(final Builder builder) {
        coordinate = builder.coordinate;
        source = builder.source;
        magnitude = builder.magnitude;
        type = builder.type;
        nwsOffice = builder.nwsOffice;
        text = builder.text;
        county = builder.county;
        city = builder.city;
        state = builder.state;
        issueTime = builder.issueTime;
    }

    /**
     * Shortcut for the public Builder constructor. coordinate and type are the only fields set at
     * creation, and they cannot be changed later on that builder.
     */
    public static Builder builder(final LatLng coordinate, final String type) {
        return new Builder(coordinate, type);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalStormReport that = (LocalStormReport) o;

        // Each field matches when both sides are null, or when both are non-null and equal; fields
        // are checked in declaration order and the first mismatch returns false.
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;
        if (magnitude != null ? !magnitude.equals(that.magnitude) : that.magnitude != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (nwsOffice != null ? !nwsOffice.equals(that.nwsOffice) : that.nwsOffice != null)
            return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (county != null ? !county.equals(that.county) : that.county != null) return false;
        if (city != null ? !city.equals(that.city) : that.city != null) return false;
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        return issueTime != null ? issueTime.equals(that.issueTime) : that.issueTime == null;

    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, with each null adding 0 and each step multiplying by
        // 31, so equal reports always share a hash. A report with every field null hashes to 0.
        int result = coordinate != null ? coordinate.hashCode() : 0;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (nwsOffice != null ? nwsOffice.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (county != null ? county.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
        return result;
    }

    /**
     * Mutable accumulator: setters overwrite their field, accept null and return this for
     * chaining. Separate build calls on one builder yield separate reports, each reflecting the
     * builder's state at its own call.
     */
    public static final class Builder {

        private final LatLng coordinate;
        private final String type;
        private String source;
        private String magnitude;
        private String nwsOffice;
        private String text;
        private String county;
        private String city;
        private String state;
        private Date issueTime;

        public Builder(final LatLng coordinate, final String type) {
            this.coordinate = coordinate;
            this.type = type;
        }

        public Builder source(final String source) {
            this.source = source;
            return this;
        }

        public Builder magnitude(final String magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        public Builder nwsOffice(final String nwsOffice) {
            this.nwsOffice = nwsOffice;
            return this;
        }

        public Builder text(final String text) {
            this.text = text;
            return this;
        }

        public Builder county(final String county) {
            this.county = county;
            return this;
        }

        public Builder city(final String city) {
            this.city = city;
            return this;
        }

        public Builder state(final String state) {
            this.state = state;
            return this;
        }

        public Builder issueTime(final Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        /**
         * No validation runs here, so nulls pass straight into the report.
         */
        public LocalStormReport build() {
            return new LocalStormReport(this);
        }
    }
}
