/*
 * Pairs an NWS office, given by id, name and map coordinate, with the list of marine zone strings
 * to fetch. Instances come from a Builder; the constructor turns a null zones list into an empty
 * list and wraps any other list in a read-only view. equals and hashCode cover all four fields in
 * the same order, so zones built from equal values are interchangeable in sets and maps.
 */
package com.bradanor.velocityweather.Core.Products.MarineZone;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * Contains the marine regions and NWS office to fetch
 */
public final class MarineZone {
    public final String nwsOfficeId;
    /**
     * A Google Maps LatLng, compared and hashed through its own equals and hashCode.
     */
    public final LatLng coordinate;
    public final String nwsOfficeName;
    public final List<String> zones;

    private MarineZone(Builder b) {
        nwsOfficeId = b.nwsOfficeId;
        coordinate = b.coordinate;
        nwsOfficeName = b.nwsOfficeName;
        // Follows the same null-to-empty rule as MarineForecast: a builder with no zones and a
        // builder with an empty list build equal MarineZone objects.
        zones = (b.zones != null) ? Collections.unmodifiableList(b.zones) : Collections.<String>emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String nwsOfficeId;
        private LatLng coordinate;
        private String nwsOfficeName;
        private List<String> zones;

        public Builder() {
        }

        public Builder nwsOfficeId(String val) {
            nwsOfficeId = val;
            return this;
        }

        public Builder coordinate(LatLng val) {
            coordinate = val;
            return this;
        }

        public Builder nwsOfficeName(String val) {
            nwsOfficeName = val;
            return this;
        }

        /**
         * Stores the caller's list itself; the constructor wraps it without copying.
         */
        public Builder zones(List<String> val) {
            zones = val;
            return this;
        }

        public MarineZone build() {
            return new MarineZone(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarineZone that = (MarineZone) o;

        if (nwsOfficeId != null ? !nwsOfficeId.equals(that.nwsOfficeId) : that.nwsOfficeId != null)
            return false;
        if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
            return false;
        if (nwsOfficeName != null ? !nwsOfficeName.equals(that.nwsOfficeName) : that.nwsOfficeName != null)
            return false;
        // Zone lists compare through List.equals, so order counts: ["a","b"] and ["b","a"] are not
        // equal.
        return zones != null ? zones.equals(that.zones) : that.zones == null;

    }

    @Override
    public int hashCode() {
        // Chains the four field hashes with the multiplier 31, in the same order as equals, so
        // objects that are equal always hash alike.
        int result = nwsOfficeId != null ? nwsOfficeId.hashCode() : 0;
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (nwsOfficeName != null ? nwsOfficeName.hashCode() : 0);
        result = 31 * result + (zones != null ? zones.hashCode() : 0);
        return result;
    }
}
